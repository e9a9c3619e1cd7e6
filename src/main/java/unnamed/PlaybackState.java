/*
 * Immutable: both fields are fixed in the constructor, and the tests post it with what 1000.
 */
package unnamed;

// The box's timer: its value in seconds and whether it is running.
public final class PlaybackState
{
    public final int value;
    public final boolean running;

    public PlaybackState(int value, boolean running)
    {
        this.value = value;
        this.running = running;
    }
}
