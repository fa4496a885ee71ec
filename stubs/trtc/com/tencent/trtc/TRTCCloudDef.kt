/*
 * STAND-IN for the TRTC SDK's definitions (com.tencent.trtc.TRTCCloudDef): only what TRTCManager
 * uses. See TRTCCloud.kt and README.md.
 */
package com.tencent.trtc

class TRTCCloudDef {

    class TRTCParams {
        var sdkAppId = 0
        var userId = ""
        var userSig = ""
        var roomId = 0
        var role = TRTCRoleAnchor
    }

    class TRTCAudioVolumeEvaluateParams {
        var interval = 300
    }

    class TRTCVolumeInfo

    companion object {
        const val TRTCRoleAnchor = 20
        const val TRTC_APP_SCENE_VOICE_CHATROOM = 3
        const val TRTC_AUDIO_QUALITY_DEFAULT = 2
    }
}
