/**
 * A job that the progress window (or the console loop) runs: its title, how many steps its bar
 * has, and the work itself.
 */
public interface NeedProgress {
	int progressLenght();
	String titleName();
	void start();
}
