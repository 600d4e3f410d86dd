/*
 * Serializable holder pairing a package's parsed RpkInfo with its files, name and src; the fields
 * are public and set directly after the no-argument constructor, and getFiles turns a null list
 * into an empty one.
 */
package model;

import game.debugger.sdk.client.core.rpk.RpkInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief app安装包，包括分包
 */
public class SubpackageBundle implements Serializable {
    public RpkInfo detail;
    public List<File> files = new ArrayList<>();
    public String name;
    public String src;

    public SubpackageBundle() {
    }

    public List<File> getFiles() {
        return files == null ? new ArrayList<>() : files;
    }
}
