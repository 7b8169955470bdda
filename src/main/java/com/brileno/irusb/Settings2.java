/*
 * A process-wide settings object, created once when the class loads and reached through
 * getInstance; the private constructor blocks any other instance. Every field is public, mutable
 * and unsynchronized, so all callers read and edit the same object.
 */
package com.brileno.irusb;

import java.util.ArrayList;
import java.util.HashMap;

public class Settings2 {
    private static Settings2 instance = new Settings2();

    public String name;
    public boolean verbose;
    public boolean debugMode;
    /**
     * The lists, aliases and the group maps stay null until they are assigned; only labels,
     * descriptions, counts, sizes and offsets start as empty maps.
     */
    public ArrayList<String> includeList;
    public ArrayList<String> excludeList;
    public HashMap<String, String> aliases;
    public HashMap<String, String> labels = new HashMap<>();
    public HashMap<String, String> descriptions = new HashMap<>();
    public HashMap<String, ArrayList<String>> groupMembers;
    public HashMap<String, ArrayList<String>> groupTags;
    public HashMap<String, Integer> counts = new HashMap<>();
    public HashMap<String, Integer> sizes = new HashMap<>();
    public HashMap<String, Integer> offsets = new HashMap<>();


    // State vars
    public boolean initialized;
    public boolean loaded;

    public boolean ready;
    public boolean active;

    public String title;
    public String summary;

    private Settings2() {

        initialized = false;
        loaded = false;
        ready = false;
        active = false;

        title = "";
        summary = "";

    }

    public static Settings2 getInstance(){
        return instance;
    }

}
