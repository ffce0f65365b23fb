/*
 * Sends enrollment and key requests through one lazily built SkyApiService and the server CA
 * request through a second, unverified one. Each suspend call's ApiResponse is returned directly.
 * Neither service is built until its first use.
 */
package zenvilor.com.skymdm.data

import com.skydoves.sandwich.ApiResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels.AccessKey
import zenvilor.com.skymdm.skyserver.SkyModels.DefaultKey
import zenvilor.com.skymdm.skyserver.SkyModels.EnrollBody
import zenvilor.com.skymdm.skyserver.SkyModels.EnrollResponse
import zenvilor.com.skymdm.skyserver.SkyModels.ServerInfo

@Suppress("PrivatePropertyName")

class SkyEmmRepository (

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,

) : Any() {

    companion object {
        private val TAG: String = MyApplication.TAG + "SkyEmmRepository-->{}"
    }

    /**
     * Built on first access only; getServerCa is its sole user here, so a repository that never
     * fetches the CA never creates it.
     */
    val unverifiedService: SkyApiService by lazy {
        SkyApiService.createServerNotVarified(true)
    }

    /**
     * Shared by enroll, getAccessKey_sus and getDefaultKey; whichever of them runs first creates
     * it.
     */
    val service: SkyApiService by lazy {
        SkyApiService.create(true)
    }

    suspend fun enroll(enrollBody: EnrollBody): ApiResponse<EnrollResponse>{
        return service.enroll_sus(enrollBody)
    }
    suspend fun getAccessKey_sus(skyDeviceId: String): ApiResponse<AccessKey> {
        return service.getAccessKey_sus(skyDeviceId)
    }

    suspend fun getDefaultKey(): ApiResponse<DefaultKey>{

        return service.getDefaultKey_sus()
    }

    // the server CA is fetched through the service that does not verify the server
    suspend fun getServerCa(): ApiResponse<ServerInfo>{
        return unverifiedService.getServerCa_sus()
    }

}
