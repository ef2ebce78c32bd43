/*
 * Holds one private channel-name getter that returns a fixed value.
 */
package com.sylarix.country.archives.util;

public class ChannelUtil {

    /**
     * 获取渠道名字
     */
    private String getChannel() {
        String channel = "";

        return channel;
    }


}
