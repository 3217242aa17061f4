/*
 * Two upload sources, each pairing a lowercase key with a display title and hint.
 */
package com.nb.hicici

enum class VideoSource(val value: String, val title: String, val hint: String) {
    Image("image", "图片制作动画", "支持 JPG、PNG，AI 让静图动起来"),
    Video("video", "上传视频", "支持 MP4、MOV，最长 30 秒"),
}
