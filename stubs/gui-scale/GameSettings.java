/*
 * Stand-in for the game's options class of b1.5 to 12w08a: its static initializer fills the GUI
 * scale label keys, and the label is read as labels[this.guiScale], with guiScale as options.txt
 * gave it (the first argument).
 */
public class GameSettings {
    private static final String[] GUISCALES = { "options.guiScale.auto", "options.guiScale.small",
            "options.guiScale.normal", "options.guiScale.large" };

    public int guiScale;

    public String getGuiScaleLabel() {
        return GUISCALES[this.guiScale];
    }

    public static void main(String[] args) {
        GameSettings settings = new GameSettings();
        settings.guiScale = Integer.parseInt(args[0]);
        System.out.println("label " + settings.getGuiScaleLabel());
    }
}
