/*
 * Generic response envelope holding a status code, a message and the typed payload in obj.
 */
package com.cn.zenvalio.boneapp.api;

public class Repo<T> {
    public int code;
    public String msg;
    public T obj;
}
