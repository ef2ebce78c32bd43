/* Stand-in for the face SDK's verification modes (see WbCloudFaceVerifySdk). */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
