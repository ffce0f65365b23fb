package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class ConfiguredSsid(

    @SerializedName("list")
    var list: List<String>
) {

    /**
     * The no-arg constructor lets Gson start from an empty list, so an absent "list" key yields
     * emptyList rather than null.
     */
    constructor() : this(emptyList())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConfiguredSsid) return false

        if (list != other.list) return false

        return true
    }

    override fun hashCode(): Int {
        return list.hashCode()
    }

    override fun toString(): String {
        return "ConfiguredSsid(list=$list)"
    }
}
