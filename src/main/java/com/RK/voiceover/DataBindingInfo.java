/*
 * Declares DataBindingInfo, an empty public class with no members.
 */
package com.RK.voiceover;

public class DataBindingInfo {
}
