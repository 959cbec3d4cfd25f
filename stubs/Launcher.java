/*
 * Stand-in for the real ArxCraft launcher, which is another program and not part of this project.
 * It only prints one line naming its working directory and the launcher.noJavaCheck system
 * property, then exits, so that a start by ArxBootstrap can be seen in launcher.log.
 */
public final class Launcher {
    public static void main(String[] args) {
        System.out.println("Launcher stand-in started in " + System.getProperty("user.dir")
                + " with launcher.noJavaCheck=" + System.getProperty("launcher.noJavaCheck"));
    }
}
