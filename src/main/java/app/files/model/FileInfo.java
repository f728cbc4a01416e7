/*
 * Holds a file's name, full path and folder path; the constructor sets them and only getters
 * follow, so they don't change afterwards.
 */
package app.files.model;

public final class FileInfo {

    private String name;
    private String pathFile;
    private String pathFolder;


    public FileInfo(String name, String pathFile, String pathFolder) {
        this.name = name;
        this.pathFile = pathFile;
        this.pathFolder = pathFolder;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPathFile() {
        return this.pathFile;
    }

    public final String getPathFolder() {
        return this.pathFolder;
    }
}
