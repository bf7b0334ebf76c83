package install;

import java.io.File;

/** Where the game's data lies. */
public class GameData {

    /** The game's data file, which every complete install holds. */
    private static final String DATA_FILE = "OPENZ.omwaddon";

    /**
     * True when the data file lies in dataPath or in one of its direct subfolders, where an
     * archive's content folder such as "Data Files/" keeps it.
     */
    public static boolean isInstalled(String dataPath) {
        File dir = new File(dataPath);
        if (new File(dir, DATA_FILE).isFile()) return true;
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs == null) return false;
        for (File sub : subs) {
            if (new File(sub, DATA_FILE).isFile()) return true;
        }
        return false;
    }
}
