/*
 * A Serializable holder that groups a main package's absolute file path, its PackageInfo, its
 * subpackage files and a separate path string, exposed through plain getters and setters.
 */
package com.dalrevex.hybrid.game.debugger.vendor.honor.bean;

import com.dalrevex.hybrid.game.debugger.pm.PackageInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubpackageWrap implements Serializable {
    //主包的绝对路径
    private String mainPackageFilePath;
    private PackageInfo packageInfo;
    /**
     * This starts as an empty list and can become null only when null is passed to the setter.
     */
    private List<File> subpackageFileList = new ArrayList<>();
    private String path;

    public String getMainPackageFilePath() {
        return mainPackageFilePath;
    }

    public void setMainPackageFilePath(String mainPackageFilePath) {
        this.mainPackageFilePath = mainPackageFilePath;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    /**
     * Never returns null: a null field yields a fresh empty list that is not stored, so items
     * added to that list are lost.
     */
    public List<File> getSubpackageFileList() {
        if (subpackageFileList == null) {
            return new ArrayList<>();
        }
        return subpackageFileList;
    }

    public void setSubpackageFileList(List<File> subpackageFileList) {
        this.subpackageFileList = subpackageFileList;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
