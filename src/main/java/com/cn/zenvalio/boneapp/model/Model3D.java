/*
 * Serializable tree node for a model entry. Each node holds an id and pid, names, a model path
 * string and several integer attributes. It also has a parent link, a child list, and UI state for
 * expand, select and a depth level that starts at 1. The getters for seq and search turn a null or
 * empty value into "" and store it, so they never return null; getModel does the same only for
 * null. scale, x, y and z are kept as raw strings and parsed on every read, with scale defaulting
 * to 1 and the three angles to 0.
 */
package com.cn.zenvalio.boneapp.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class Model3D implements Serializable {
    private boolean expand;
    private boolean select;

    /**
     * Starts at 1; setLevel overwrites it, and each countLevel() call adds one on top.
     */
    private int level = 1;

    private int id;
    private int pid;
    private String name;
    private String ename;
    private int bo;
    private int sc;
    private int vp;
    private String model;//模型
    private int ccw;

    /**
     * Stays null until set; TreeAdapter.onBindViewHolder stores an empty list in place of null
     * when it binds the node.
     */
    private List<Model3D> childs;
    private Model3D parent;

    private String seq;//顺序号
    private String search;//搜索关键字

    private String scale;//缩放比例
    private String x;
    private String y;
    private String z;
    private int pfc;
    private int pti;
    private int tt;
    private int pa;
    private int cfc;
    private int cti;
    private int ca;

    private String bak;

    public String getBak() {
        return bak;
    }

    public void setBak(String bak) {
        this.bak = bak;
    }

    public String getSeq() {
        // The empty string is written back into the field, so later calls skip the rewrite and
        // never see null.
        if(TextUtils.isEmpty(seq)) {
            seq="";
        }
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getSearch() {
        if(TextUtils.isEmpty(search)) {
            search="";
        }
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public int getCcw() {
        return ccw;
    }

    public void setCcw(int ccw) {
        this.ccw = ccw;
    }

    public Model3D getParent() {
        return parent;
    }

    public void setParent(Model3D parent) {
        this.parent = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Each call adds exactly one and nothing here caps or resets it, so two calls on a fresh node
     * give level 3.
     */
    public void countLevel() {
        level++;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getBo() {
        return bo;
    }

    public void setBo(int bo) {
        this.bo = bo;
    }

    public int getSc() {
        return sc;
    }

    public void setSc(int sc) {
        this.sc = sc;
    }

    public int getVp() {
        return vp;
    }

    public void setVp(int vp) {
        this.vp = vp;
    }

    public List<Model3D> getChilds() {
        return childs;
    }

    public void setChilds(List<Model3D> childs) {
        this.childs = childs;
    }

    public String getModel() {
        // Only null is replaced; an empty string passes through unchanged, and TreeAdapter checks
        // that case itself with TextUtils.isEmpty.
        if(model==null) {
            model="";
        }
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getPfc() {
        return pfc;
    }

    public void setPfc(int pfc) {
        this.pfc = pfc;
    }

    public int getPti() {
        return pti;
    }

    public void setPti(int pti) {
        this.pti = pti;
    }

    public int getTt() {
        return tt;
    }

    public void setTt(int tt) {
        this.tt = tt;
    }

    public int getPa() {
        return pa;
    }

    public void setPa(int pa) {
        this.pa = pa;
    }

    public int getCfc() {
        return cfc;
    }

    public void setCfc(int cfc) {
        this.cfc = cfc;
    }

    public int getCti() {
        return cti;
    }

    public void setCti(int cti) {
        this.cti = cti;
    }

    /**
     * An unset or empty scale is stored as "1" and yields 1.0f; any other text goes straight to
     * Float.parseFloat, which throws NumberFormatException if the text is not a number.
     */
    public float getScale() {
        if(TextUtils.isEmpty(scale)) {
            scale="1";
        }
        return Float.parseFloat(scale);
    }

    /**
     * Stores the raw text; getScale parses it on every read.
     */
    public void setScale(String scale) {
        this.scale = scale;
    }


    /**
     * Reads the stored text as degrees and returns radians: "90" gives 90 × π / 180 ≈ 1.5708f,
     * while null or empty is stored as "0" and gives 0f.
     */
    public float getX() {
        if(TextUtils.isEmpty(x)) {
            x="0";
        }
        return (float) (Float.parseFloat(x) * Math.PI / 180.0);
    }

    /**
     * Keeps the raw degree string; the conversion happens only in getX.
     */
    public void setX(String x) {
        this.x = x;
    }

    /**
     * Uses the same degrees-to-radians conversion as getX, so "180" gives about 3.1416f.
     */
    public float getY() {
        if(TextUtils.isEmpty(y)) {
            y="0";
        }
        return (float) (Float.parseFloat(y) * Math.PI / 180.0);
    }

    public void setY(String y) {
        this.y = y;
    }

    /**
     * Uses the same conversion again, so "-45" gives about -0.7854f.
     */
    public float getZ() {
        if(TextUtils.isEmpty(z)) {
            z="0";
        }
        return (float) (Float.parseFloat(z) * Math.PI / 180.0);
    }

    public void setZ(String z) {
        this.z = z;
    }

    public int getCa() {
        return ca;
    }

    public void setCa(int ca) {
        this.ca = ca;
    }
}
