// Stands in for the interface the data-binding compiler generates into each app that uses data
// binding (databinding-runtime refers to it but does not ship it). With no instance binding
// adapters in the app it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
