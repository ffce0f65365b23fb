/*
 * Sealed result type whose subclasses carry a success value, an exception, an optional error
 * payload, or one of two fixed account-removal outcomes; callers branch on the subclass.
 */
package zenvilor.com.skymdm.data

/**
 * A generic class that holds a result value or an error.
 */
sealed class Result {

    data class Success<out T>(val data: T) : Result()

    /**
     * Equality, hash and text depend only on data, which can be changed only inside this class.
     */
    class ErrorMessage<R> protected constructor() : Result(){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ErrorMessage<*>) return false

            if (data != other.data) return false

            return true
        }

        override fun hashCode(): Int {
            return data.hashCode()
        }

        override fun toString(): String {
            return "ErrorMessage(data=$data)"
        }

        var data: R? = null
            // 仅内部修改
            private set


    }

    data class Error(val exception: Exception) : Result()

    // Outcomes of removing the managed Google Play accounts.
    object ALL_ACCOUNTS_REMOVED : Result()
    object ERROR_REMOVE_ACCOUNT : Result()

    /**
     * Because this when is an expression over a sealed class, adding a subclass requires a new
     * branch here or compilation fails.
     */
    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            is ErrorMessage<*> -> "ErrorMessage[data=$data]"
            ALL_ACCOUNTS_REMOVED -> "ALL_ACCOUNTS_REMOVED"
            ERROR_REMOVE_ACCOUNT -> "ERROR_REMOVE_ACCOUNT"
        }
    }



}
