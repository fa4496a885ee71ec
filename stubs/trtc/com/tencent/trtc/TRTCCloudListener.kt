/*
 * STAND-IN for the TRTC SDK's callback class (com.tencent.trtc.TRTCCloudListener): the callbacks
 * that TRTCManager overrides, each doing nothing unless overridden. See TRTCCloud.kt and README.md.
 */
package com.tencent.trtc

import android.os.Bundle
import java.util.ArrayList

abstract class TRTCCloudListener {
    open fun onEnterRoom(result: Long) {}
    open fun onExitRoom(reason: Int) {}
    open fun onRemoteUserEnterRoom(userId: String?) {}
    open fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {}
    open fun onRecvCustomCmdMsg(userId: String?, cmdID: Int, seq: Int, message: ByteArray?) {}
    open fun onUserVoiceVolume(userVolumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {}
    open fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {}
    open fun onWarning(warningCode: Int, warningMsg: String?, extraInfo: Bundle?) {}
}
