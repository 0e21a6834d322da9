/*
 * A value object whose package-private fields OnboardingView's adapter reads directly. It holds
 * resource ids and a colour rather than loaded images or text resources.
 */
package onboarding;

/**
 * One onboarding page: its title and description, background colour (ARGB), a small icon and a
 * large illustration (drawable ids).
 */
public class OnboardingPage {
    final String title;
    final String description;
    final int backgroundColor;
    final int iconRes;
    final int imageRes;

    public OnboardingPage(String title, String description, int backgroundColor, int iconRes, int imageRes) {
        this.title = title;
        this.description = description;
        this.backgroundColor = backgroundColor;
        this.iconRes = iconRes;
        this.imageRes = imageRes;
    }
}
