/* Stand-in for the OCR SDK's shared settings (see WbCloudOcrSDK): it keeps what it is given. */
package com.tencent.cloud.huiyansdkocr.tools;

public class WbCloudOcrConfig {

    private static final WbCloudOcrConfig INSTANCE = new WbCloudOcrConfig();

    private boolean retCrop;
    private int sitType;
    private boolean enableLog;
    private boolean checkWarnings;

    public static WbCloudOcrConfig getInstance() {
        return INSTANCE;
    }

    public void setRetCrop(boolean retCrop) {
        this.retCrop = retCrop;
    }

    public void setSitType(int sitType) {
        this.sitType = sitType;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setCheckWarnings(boolean checkWarnings) {
        this.checkWarnings = checkWarnings;
    }
}
