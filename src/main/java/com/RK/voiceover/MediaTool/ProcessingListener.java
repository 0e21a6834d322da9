/*
 * A callback that receives the output file path on success, or an integer error code.
 */
package com.RK.voiceover.MediaTool;

public interface ProcessingListener {

    void onSuccess(String outputFilePath);

    void onFailure(int error);
}
