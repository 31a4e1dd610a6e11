/*
 * Plain mutable record for a choosable entry: one constructor fills the drawable id and type, the
 * other fills the title and text.
 */
package com.cn.zenvalio.boneapp.model;

public class ChooseItem {
    public int drawable;
    public String type;
    public boolean select;

    public String title;
    public String text;

    public ChooseItem(int draw, String type) {
        this.drawable = draw;
        this.type = type;
    }

    public ChooseItem(String title, String text) {
        this.title=title;
        this.text=text;
    }
}
