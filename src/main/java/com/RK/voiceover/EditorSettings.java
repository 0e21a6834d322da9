/*
 * Holds the editor's range-marker positions and the working files passed between editing steps in
 * one lazily created instance. UpdateInput picks the file the next step should read. clearInput
 * deletes a temporary file. resetInputOutput forgets both the current input and the current
 * output.
 */
package com.RK.voiceover;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class EditorSettings {

    public int RangeSeekbarMaxMarker;
    public int RangeSeekbarMinMarker;

    public File mEditorFirstInput=null;

    public File mEditorInput=null;
    public File mEditorOutput=null;
    public File mVoiceOverFile=null;
    public File mAudioByteShareFile=null;
    public File mPreviewFile=null;
    private static EditorSettings Instance;

    private EditorSettings(){

    }

    public static EditorSettings getInstance()
    {
        if(Instance==null)
            Instance = new EditorSettings();

        return Instance;
    }

    /**
     * Returns the latest output when one exists and the original input otherwise, so a chain of
     * edits keeps reading the previous step's result.
     */
    public static File UpdateInput()
    {
        if(getInstance().mEditorOutput==null)
            return getInstance().mEditorInput;
        else
            return getInstance().mEditorOutput;
    }

    public static void clearInput(File inFile)
    {
        // Files named rec_vocal.wav or sa_mix.wav are kept; any other file is deleted, and
        // deleteQuietly reports failure by returning false instead of throwing.
        if (!(inFile.getName().equals("rec_vocal.wav") || inFile.getName().equals("sa_mix.wav"))) {
            FileUtils.deleteQuietly(inFile);
        }
    }

    public static void resetInputOutput(){

        EditorSettings.getInstance().mEditorOutput=null;
        EditorSettings.getInstance().mEditorInput =null;

    }



}
