package app.ui.more;

/**
 * Represents Screen (visual) display for the More Page in navigation drawer
 */
public interface MoreScreen
{
}
