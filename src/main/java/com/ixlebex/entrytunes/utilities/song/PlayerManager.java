/*
 * Holds the app's single MediaPlayer together with a play queue (songList plus currentSongIndex)
 * and the shuffle, repeat and paused state. Songs with a non-empty API id are first decrypted by
 * SongUtilities into a temporary file that is then played, while other songs play straight from
 * their local path. Playback changes and the toggle methods announce themselves as events on the
 * BusProvider bus, and onCompletion chains songs through nextSong and playSong. Source records
 * where the queue came from, and DownloadTask appends new downloads to the queue when it is
 * COLLECTION.
 */
package com.ixlebex.entrytunes.utilities.song;

import android.media.MediaPlayer;

import com.ixlebex.entrytunes.model.DataSingleton;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.song.event.EventRepeatOff;
import com.ixlebex.entrytunes.utilities.song.event.EventRepeatOn;
import com.ixlebex.entrytunes.utilities.song.event.EventShuffleOff;
import com.ixlebex.entrytunes.utilities.song.event.EventShuffleOn;
import com.ixlebex.entrytunes.utilities.song.event.EventSongFailedToPlay;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPaused;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPlayed;
import com.ixlebex.entrytunes.utilities.song.event.EventSongPrepared;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public enum Source {COLLECTION, PLAYLIST, LOCAL}

    private static PlayerManager instance = null;

    private MediaPlayer player;

    private boolean isShuffle;
    private boolean isRepeatList;
    /**
     * isPaused separates a paused song, which continuePlay resumes where it stopped, from a
     * stopped one, which playSong starts from the beginning.
     */
    private boolean isPaused;

    private ArrayList<SongModel> songList;
    /**
     * Set to -1 by forceStop; getCurrentSong then yields null.
     */
    private int currentSongIndex;

    private PlaylistModel playlist;

    private Source source;

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    private PlayerManager() {
        initPlayer();
    }

    /**
     * Called again by playSong and the skip methods whenever forceStop has released and nulled the
     * player.
     */
    public void initPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }


    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setSongList(ArrayList<SongModel> songList) {
        if (songList != null) {
            // Copies the list so later changes by the caller do not alter the queue; a null
            // argument keeps the current queue.
            this.songList = new ArrayList<>(songList);
        }
    }

    /**
     * Returns the live queue, not a copy, so additions by callers such as DownloadTask change what
     * can play next.
     */
    public ArrayList<SongModel> getSongList() {
        if(songList == null)
            songList = new ArrayList<>();
        return songList;
    }

    public int getCurrentSongIndex() {
        return currentSongIndex;
    }

    public void setCurrentSongIndex(int currentSongIndex) {
        this.currentSongIndex = currentSongIndex;
    }

    public boolean playSong() {
        boolean successPlay = false;
        if (player == null) {
            initPlayer();
        }
        // reset returns the player to the idle state that setDataSource requires and stops
        // whatever was playing.
        player.reset();
        // An out-of-range index or an empty or missing queue falls through with successPlay false,
        // and the failure event is posted.
        if (songList != null && songList.size() > 0 && currentSongIndex >= 0 && currentSongIndex < songList.size()) {
            SongModel song = songList.get(currentSongIndex);
            if (song != null) {
                if (song.getApiId() != null && song.getApiId().length() > 0) {
                    try {
                        // If decryption reports failure, nothing is prepared and the song counts
                        // as failed.
                        if (new SongUtilities().decryptFile(DataSingleton.getInstance().getContext(), song.getSongLocalPath())) {
                            player.setDataSource(SongsManager.getInternalMusicTemporaryFile(DataSingleton.getInstance().getContext()));
                            // prepare is synchronous, so the prepared event is posted before
                            // start, and onPrepared has nothing to do.
                            player.prepare();
                            notifySongPrepared();
                            player.start();
                            successPlay = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        player.setDataSource(song.getSongLocalPath());
                        player.prepare();
                        notifySongPrepared();
                        player.start();
                        successPlay = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Cleared whether or not playback began, so a later playPauseAction retries playSong
        // rather than continuePlay.
        isPaused = false;

        if (!successPlay)
            notifySongFailedToPlay();
        else
            notifySongPlayed();

        return successPlay;
    }

    public void continuePlay() {
        // Resumes from the current position without reset; the played event is posted only when
        // start was called.
        if (player != null && !player.isPlaying()) {
            player.start();
            notifySongPlayed();
        }
        isPaused = false;
    }

    public void pauseSong() {
        if (player != null && player.isPlaying()) {
            player.pause();
            isPaused = true;
            notifySongPaused();
        }
        else {
            // Nothing was playing, so the paused flag is cleared, but the paused event is still
            // posted so listeners show a stopped state.
            isPaused = false;
            notifySongPaused();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public SongModel getCurrentSong() {
        SongModel song = null;
        try {
            // A null queue or an index outside it, such as -1 after forceStop, throws here and is
            // turned into a null result.
            song = songList.get(currentSongIndex);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return song;
    }

    public boolean isRepeatList() {
        return isRepeatList;
    }

    /**
     * This setter and setIsShuffle post no event, unlike the toggle methods.
     */
    public void setIsRepeatList(boolean isRepeatList) {
        this.isRepeatList = isRepeatList;
    }

    public boolean isShuffle() {
        return isShuffle;
    }

    public void setIsShuffle(boolean isShuffle) {
        this.isShuffle = isShuffle;
    }

    public void toggleShuffle() {
        isShuffle = !isShuffle;
        if (isShuffle) {
            notifyShuffleOn();
        }
        else {
            notifyShuffleOff();
        }
    }

    public void toggleRepeat() {
        isRepeatList = !isRepeatList;
        if (isRepeatList) {
            notifyRepeatOn();
        }
        else {
            notifyRepeatOff();
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    public PlaylistModel getPlaylist() {
        return playlist;
    }

    public void setPlaylist(PlaylistModel playlist) {
        this.playlist = playlist;
    }

    public SongModel nextSong() {
        SongModel song = null;
        if (songList != null) {
            // Index rule: shuffle picks a random other index; otherwise the index moves forward,
            // wraps to 0 only with repeat on, and else stays on the last song. With three songs at
            // index 2, repeat off keeps 2 and repeat on gives 0.
            if (isShuffle)
                shuffleSongPosition();
            else if (currentSongIndex < songList.size() - 1)
                currentSongIndex++;
            else if (isRepeatList())
                currentSongIndex = 0;


            if (player != null) {
                // While a song is playing, playSong starts the new song at once; when paused or
                // stopped, the new song is only prepared so the player waits on it, and a paused
                // event is posted.
                if (player.isPlaying() && !isPaused)
                    playSong();
                else {
                    player.reset();
                    isPaused = false;
                    notifySongPaused();
                    try {
                        song = getCurrentSong();
                        if (song != null) {
                            if (song.getApiId() != null && song.getApiId().length() > 0) {
                                try {
                                    if (new SongUtilities().decryptFile(DataSingleton.getInstance().getContext(), song.getSongLocalPath())) {
                                        player.setDataSource(SongsManager.getInternalMusicTemporaryFile(DataSingleton.getInstance().getContext()));
                                        player.prepare();
                                        notifySongPrepared();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    player.setDataSource(song.getSongLocalPath());
                                    player.prepare();
                                    notifySongPrepared();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // After forceStop the player is rebuilt here, but the new song is not loaded until
                // playSong runs.
                initPlayer();
            }
            // The return value is whatever song the index now points to, or null when it points
            // nowhere.
            song = getCurrentSong();
        }
        return song;
    }

    public SongModel prevSong() {
        SongModel song = null;
        if (songList != null) {
            // Mirror of nextSong: steps back, wraps to the last index only with repeat on, and
            // else stays at 0.
            if (isShuffle)
                shuffleSongPosition();
            else if (currentSongIndex > 0)
                currentSongIndex--;
            else if (isRepeatList())
                currentSongIndex = songList.size() - 1;


            if (player != null) {
                if (player.isPlaying() && !isPaused)
                    playSong();
                else {
                    player.reset();
                    isPaused = false;
                    notifySongPaused();
                    try {
                        song = getCurrentSong();
                        if (song != null) {
                            if (song.getApiId() != null && song.getApiId().length() > 0) {
                                try {
                                    if (new SongUtilities().decryptFile(DataSingleton.getInstance().getContext(), song.getSongLocalPath())) {
                                        player.setDataSource(SongsManager.getInternalMusicTemporaryFile(DataSingleton.getInstance().getContext()));
                                        player.prepare();
                                        notifySongPrepared();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    player.setDataSource(song.getSongLocalPath());
                                    player.prepare();
                                    notifySongPrepared();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                initPlayer();
            }

            song = getCurrentSong();
        }
        return song;
    }

    private void shuffleSongPosition() {
        // a different position can only be picked when there are at least two songs
        if (songList != null && songList.size() > 1 && currentSongIndex >= 0) {
            Random rand = new Random();
            int newPosition = currentSongIndex;
            // The draw repeats until it differs; for example, with three songs at index 1 it draws
            // from 0, 1 and 2 until it gets 0 or 2.
            while (newPosition == currentSongIndex) {
                newPosition = rand.nextInt(songList.size());
            }
            currentSongIndex = newPosition;
        }
    }

    /**
     * Both position getters return milliseconds from the player, or 0 when it is null or the call
     * throws.
     */
    public int getDuration() {
        try {
            if (player != null) {
                return player.getDuration();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public int getCurrentPosition() {
        try {
            if (player != null) {
                return player.getCurrentPosition();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Play control: pauses a playing song, resumes a paused one, and otherwise starts the current
     * song from the beginning; it does nothing when there is no current song.
     */
    public void playPauseAction() {
        SongModel song = getCurrentSong();
        if (song == null)
            return;
        if (isPlaying())
            pauseSong();
        else if (isPaused()) {
            continuePlay();
        } else {
            playSong();
        }
    }

    public void forceStop(){
        if (player != null) {
            // The released player is nulled, so later calls rebuild it through initPlayer instead
            // of using a released instance.
            player.reset();
            player.release();
            player = null;
        }
        songList = new ArrayList<>();
        currentSongIndex = -1;
        // Posts paused and then prepared, so listeners of either event see the stop and the
        // emptied queue.
        notifySongPaused();
        notifySongPrepared();
    }

    public void seek(int position) {
        try {
            if (player != null) {
                player.seekTo(position);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false means the error is not handled, so MediaPlayer then calls onCompletion,
        // which moves on to the next song.
        return false;
    }

    /**
     * Advances automatically when a song ends. The player is no longer playing at this point, so
     * nextSong only prepares the next song and playSong here starts it. After the last song, with
     * shuffle and repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances when shuffle or repeat is on or a later index exists; for example, four songs
        // at index 3 with both off gives null.
        SongModel song = isShuffle || isRepeatList || currentSongIndex < getSongList().size() - 1 ? nextSong() : null;
        // A null from nextSong, when the index points at no song, also ends in the paused event.
        if (song != null)
            playSong();
        else
            notifySongPaused();
    }

    /**
     * Each notify method posts a new event instance on the shared bus.
     */
    private void notifySongPrepared() {
        BusProvider.getInstance().post(new EventSongPrepared());
    }

    private void notifySongPlayed() {
        BusProvider.getInstance().post(new EventSongPlayed());
    }

    private void notifySongPaused()
    {
        BusProvider.getInstance().post(new EventSongPaused());
    }

    private void notifySongFailedToPlay() { BusProvider.getInstance().post(new EventSongFailedToPlay());}

    private void notifyShuffleOn() {
        BusProvider.getInstance().post(new EventShuffleOn());
    }

    private void notifyShuffleOff() {
        BusProvider.getInstance().post(new EventShuffleOff());
    }

    private void notifyRepeatOn() {
        BusProvider.getInstance().post(new EventRepeatOn());
    }

    private void notifyRepeatOff() {
        BusProvider.getInstance().post(new EventRepeatOff());
    }
}
