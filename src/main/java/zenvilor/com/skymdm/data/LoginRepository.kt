package zenvilor.com.skymdm.data

import com.skydoves.sandwich.ApiResponse

import zenvilor.com.skymdm.skyserver.SkyModels.AccessKey
import zenvilor.com.skymdm.skyserver.SkyModels.DefaultKey
import zenvilor.com.skymdm.skyserver.SkyModels.EnrollBody
import zenvilor.com.skymdm.skyserver.SkyModels.EnrollResponse
import zenvilor.com.skymdm.skyserver.SkyModels.ServerInfo

class LoginRepository {

    private val skyEmmRepository = SkyEmmRepository()  //这个是http/suspend接口

    suspend fun getAccessKey_sus(skyDeviceId: String): ApiResponse<AccessKey> {
        val result: ApiResponse<AccessKey> =
            skyEmmRepository.getAccessKey_sus(skyDeviceId)
        return result
    }


    suspend fun getDefaultKey(): ApiResponse<DefaultKey> {


        return skyEmmRepository.getDefaultKey()
    }

    suspend fun enroll(enrollBody: EnrollBody): ApiResponse<EnrollResponse> {
        val result = skyEmmRepository.enroll(enrollBody)
        return result
    }

    suspend fun getServerCa(): ApiResponse<ServerInfo> {
        val result = skyEmmRepository.getServerCa()
        return result
    }
}
