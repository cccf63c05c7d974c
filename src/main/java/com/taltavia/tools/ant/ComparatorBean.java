/*
 * Collects the result of comparing two directory trees as three lists of relative file paths:
 * added, modified and deleted. ComparatorTask.compareFolders fills the lists through the add
 * methods. The getters then expose each list as an iterator and a size, in the order entries were
 * added, duplicates included.
 */
package com.taltavia.tools.ant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Сборщик отличий между двумя каталогами с файлами.
 *
 */
public class ComparatorBean {

    private Collection newFiles = new ArrayList();
    private Collection modifiedFiles = new ArrayList();
    private Collection deletedFiles = new ArrayList();

    public void addNew(String fileName) {
        newFiles.add(fileName);
    }

    public void addModified(String fileName) {
        modifiedFiles.add(fileName);
    }

    public void addDeleted(String fileName) {
        deletedFiles.add(fileName);
    }

    /**
     * Each iterator walks the internal ArrayList directly, so adding to that list while iterating
     * makes the iterator throw on its next step.
     */
    public Iterator getNew() {
        return newFiles.iterator();
    }

    public Iterator getModified() {
        return modifiedFiles.iterator();
    }

    public Iterator getDeleted() {
        return deletedFiles.iterator();
    }

    public int getNewSize() {
        return newFiles.size();
    }

    public int getModifiedSize() {
        return modifiedFiles.size();
    }

    public int getDeletedSize() {
        return deletedFiles.size();
    }

    public static String classVersion() {
        return "$Id: ComparatorBean.java,v 1.1 2005/09/16 06:03:07 devuser1 Exp $";
    }
}
