package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

data class DeviceStatus(
    @SerializedName("template_version") private val templateVersion: Int,
    @SerializedName("device") private val device: SkyModels.DeviceInfo,

    @SerializedName("agent_version") private val agentVersion: AppStoreModels.AppVersion,
    @SerializedName("version_checksum") private val versionChecksum: String?,
    @SerializedName("signature_checksum") private val signatureChecksum: String?,

    @SerializedName("created_at") private val created_at: Long,

    @SerializedName("policy") private val policy: PolicyModels.PolicyVersion?,
    @SerializedName("groupName") private val groupName: String?,

    @SerializedName("currentProfileType") private val profileType: Int,

    @SerializedName("deviceOwner") private val deviceOwner: SkyModels.StatusProfile?,
    @SerializedName("workProfile") private val workProfile: SkyModels.StatusProfile?,
    @SerializedName("Byod") private val byod: SkyModels.StatusProfile?
)
