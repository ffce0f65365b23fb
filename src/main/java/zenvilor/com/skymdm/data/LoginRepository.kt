/*
 * Passes each login-related server call (access key, default key, enrollment, server CA) straight
 * through to a SkyEmmRepository and returns its ApiResponse unchanged, adding no error handling or
 * caching.
 */
package zenvilor.com.skymdm.data

import com.skydoves.sandwich.ApiResponse

import zenvilor.com.skymdm.skyserver.SkyModels.AccessKey
import zenvilor.com.skymdm.skyserver.SkyModels.DefaultKey
import zenvilor.com.skymdm.skyserver.SkyModels.EnrollBody
import zenvilor.com.skymdm.skyserver.SkyModels.EnrollResponse
import zenvilor.com.skymdm.skyserver.SkyModels.ServerInfo

class LoginRepository {

    /**
     * Each LoginRepository builds its own SkyEmmRepository, so the lazily created API services
     * belong to that instance and are not shared.
     */
    private val skyEmmRepository = SkyEmmRepository()  //这个是http/suspend接口

    suspend fun getAccessKey_sus(skyDeviceId: String): ApiResponse<AccessKey> {
        return skyEmmRepository.getAccessKey_sus(skyDeviceId)
    }


    suspend fun getDefaultKey(): ApiResponse<DefaultKey> {


        return skyEmmRepository.getDefaultKey()
    }

    suspend fun enroll(enrollBody: EnrollBody): ApiResponse<EnrollResponse> {
        return skyEmmRepository.enroll(enrollBody)
    }

    suspend fun getServerCa(): ApiResponse<ServerInfo> {
        return skyEmmRepository.getServerCa()
    }
}
