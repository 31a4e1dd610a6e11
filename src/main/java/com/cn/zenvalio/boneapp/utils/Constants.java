/*
 * Holds one compile-time flag, EN, set to false.
 */
package com.cn.zenvalio.boneapp.utils;

public interface Constants {
    boolean EN = false;

}
