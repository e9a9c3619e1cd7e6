/*
 * Parses one tab-separated line in the constructor, and afterwards only imageUrl stays writable.
 */
package unnamed;

/**
 * One song line: id, title, artist and an optional image URL, separated by tabs. An id that is not
 * a number is -1; a missing title or artist is empty.
 */
public final class Song
{
    public final int id;
    public final String title;
    public final String artist;
    public String imageUrl;

    public Song(String line)
    {
        // split drops trailing empty fields, so "5\tA\t\t" gives two parts: id 5, title A, an
        // empty artist and a null imageUrl.
        String[] parts = line.split("\t");
        int value;
        try
        {
            // trim lets " 7 " parse as 7. Any non-number, including an empty field, gives -1.
            value = Integer.parseInt(parts[0].trim());
        }
        catch (NumberFormatException e)
        {
            value = -1;
        }
        id = value;
        title = parts.length > 1 ? parts[1] : "";
        artist = parts.length > 2 ? parts[2] : "";
        imageUrl = parts.length > 3 ? parts[3] : null;
    }

    @Override
    public final String toString()
    {
        // This is the row text in SongAdapter and the form the tests compare, for example "Paper
        // Boats - Lena Marsh".
        return title + " - " + artist;
    }
}
