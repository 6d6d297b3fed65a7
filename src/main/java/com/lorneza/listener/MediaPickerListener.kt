/*
 * Base class for optional media picker callbacks. Every method has an empty default body, so a
 * subclass overrides only the events it handles.
 */
package com.lorneza.listener

import java.util.Stack

abstract class MediaPickerListener {
    /*
      * Media picker callbacks; override only the ones needed
      * */
    open fun onVideoSaveDone(generatedVideoPath: String, width: Int, height: Int) {}
    /**
     * Saved image paths arrive together as a Stack of strings rather than as a single path.
     */
    open fun onImageSaveDone(generatedImagePath: Stack<String>) {}
    open fun onCameraOpen() {}
    open fun onVideoOpen() {}
    open fun onGalleryOpen() {}
    open fun onVideoRecordingStop(generatedVideoPath: String, width: Int, height: Int) {}
    open fun onLongPressImage(imagePath: String, count: Int) {}
    open fun onUnselectedImage(imagePath: String, count: Int) {}
    open fun onSelectImage(imagePath: String, count: Int) {}
}
