package garmelix.items.menu;

/**
 * The view a message opens with its command 96; it has the hooks of every screen, and back
 * returns to the message.
 */
final class FollowUpView extends BaseScreen {
}
