/*
 * Each kind pairs a string value with two title texts; the upload title and hint are derived from
 * the constant rather than stored.
 */
package com.nb.hicici

enum class TaskKind(val value: String, val title: String, val submitTitle: String) {
    DynamicEmoji("dynamic_emoji", "动态表情", "一键制作 GIF"),
    CreativeSticker("creative_sticker", "创意贴纸", "一键制作表情"),
    GridVideo("grid_video", "宫格动态表情", "一键制作宫格表情"),
    SceneEmoji("scene_emoji", "多场景高清表情", "一键制作高清表情"),
    VideoToGif("video_to_gif", "高清表情制作", "一键制作动态表情");

    /**
     * Only VideoToGif is video, which switches uploadHint to the MP4/MOV text.
     */
    val isVideo: Boolean
        get() = this == VideoToGif

    val uploadTitle: String
        get() = when (this) {
            DynamicEmoji -> "上传基础图片"
            // The when has no else, so adding a constant forces a new branch here.
            CreativeSticker, GridVideo, SceneEmoji -> "第一步：上传底图"
            VideoToGif -> "1. 上传素材"
        }

    val uploadHint: String
        get() = if (isVideo) "支持 MP4、MOV 格式" else "支持 JPG、PNG 格式"
}
