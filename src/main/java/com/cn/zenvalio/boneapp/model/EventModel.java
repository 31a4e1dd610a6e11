/*
 * Carries a type code, two Class references and a Bundle.
 */
package com.cn.zenvalio.boneapp.model;

import android.os.Bundle;

public class EventModel {
    public int type;
    public Class fromClass;
    public Class toClass;
    public Bundle bundle;
}
