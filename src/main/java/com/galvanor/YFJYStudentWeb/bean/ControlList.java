package com.galvanor.YFJYStudentWeb.bean;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 课件类型列表
 */
public class ControlList {

    /** 用播放器打开的视频类型(小写) */
    public static final List<String> PUBLIC_VIDEO_TYPE =
            Collections.unmodifiableList(Arrays.asList("mp4", "wmv", "swf"));
}
