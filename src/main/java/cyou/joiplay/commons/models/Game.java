package cyou.joiplay.commons.models;

/**
 * A game as the launcher hands it over; folder stays null until a parser sets it.
 */
public class Game {
    /**
     * Field names are the JSON keys GameParser reads. Any field stays null until a parser sets it.
     */
    public String id;
    public String title;
    public String type;
    public String execFile;
    public String folder;
}
