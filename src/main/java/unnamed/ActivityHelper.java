package unnamed;

/** The type of MainActivity.helper, which the game never assigns or reads. */
public class ActivityHelper {
}
