package ixbevik;

// Plain entry point that delegates to App.main.
public class AppLauncher {
    /**
     * Log level selection still runs, since App.main does it before launch.
     */
    public static void main(String[] args) {
        App.main(args);
    }
}
