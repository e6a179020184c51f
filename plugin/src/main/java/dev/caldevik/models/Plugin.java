package dev.caldevik.models;

import java.util.List;

/**
 * One installed plugin. In summary mode only name, version and enabled are set; a platform
 * leaves null what it has no counterpart for.
 */
public final class Plugin {

    private String name;
    private String version;
    private Boolean enabled;
    private String description;
    private List<String> authors;
    private String website;
    private String main;
    private String apiVersion;
    private List<String> depend;
    private List<String> softDepend;
    private List<String> loadBefore;

    public Plugin(String name, String version, Boolean enabled, String description, List<String> authors,
            String website, String main, String apiVersion, List<String> depend, List<String> softDepend,
            List<String> loadBefore) {
        this.name = name;
        this.version = version;
        this.enabled = enabled;
        this.description = description;
        this.authors = authors;
        this.website = website;
        this.main = main;
        this.apiVersion = apiVersion;
        this.depend = depend;
        this.softDepend = softDepend;
        this.loadBefore = loadBefore;
    }
}
