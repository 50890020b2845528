package au.com.dalvetra.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The files of one directory whose names match a wildcard ('*' any run, '?' one character),
 * handed out one at a time by {@link #next()}. With setIncludeAllSubfolders(true) the
 * directory's subfolders are listed as well (whatever their names) and matching files only when
 * setToListAllFiles(true) is set too.
 */
public class WildcardFileStack {

    private final File dir;
    private final Pattern pattern;
    private boolean includeAllSubfolders;
    private boolean listAllFiles;
    private final List<File> files = new ArrayList<File>();
    private int index;

    public WildcardFileStack(File dir, String glob) {
        this.dir = dir;
        StringBuilder re = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*')
                re.append(".*");
            else if (c == '?')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        this.pattern = Pattern.compile(re.toString());
    }

    public WildcardFileStack(String dirPath, String glob) {
        this(new File(dirPath), glob);
    }

    public void setIncludeAllSubfolders(boolean includeAllSubfolders) {
        this.includeAllSubfolders = includeAllSubfolders;
    }

    public void setToListAllFiles(boolean listAllFiles) {
        this.listAllFiles = listAllFiles;
    }

    public void listFiles() {
        files.clear();
        index = 0;
        File[] list = dir.listFiles();
        if (list == null)
            return;
        boolean withFiles = !includeAllSubfolders || listAllFiles;
        for (File f : list) {
            if (f.isDirectory() ? includeAllSubfolders : withFiles && pattern.matcher(f.getName()).matches())
                files.add(f);
        }
    }

    /**
     * Newest first.
     */
    public void sortByDate() {
        Collections.sort(files.subList(index, files.size()), new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    public File next() {
        return index < files.size() ? files.get(index++) : null;
    }

    public int size() {
        return files.size() - index;
    }
}
