/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.std;

/** Codes of the QuickTime calls the program makes: file types and creators are four-letter codes. */
public interface StdQTConstants {
	int kMoviePlayer = ('T' << 24) | ('V' << 16) | ('O' << 8) | 'D';
	int kQTFileTypeMovie = ('M' << 24) | ('o' << 16) | ('o' << 8) | 'V';
	int kQTFileTypeWave = ('W' << 24) | ('A' << 16) | ('V' << 8) | 'E';
	int kQTFileTypeJPEG = ('J' << 24) | ('P' << 16) | ('E' << 8) | 'G';
	int kQTFileTypeTIFF = ('T' << 24) | ('I' << 16) | ('F' << 8) | 'F';
	int kQTFileTypeBMP = ('B' << 24) | ('M' << 16) | ('P' << 8) | 'f';
	int kQTFileTypePicture = ('P' << 24) | ('I' << 16) | ('C' << 8) | 'T';
	int kQTFileTypePhotoShop = ('8' << 24) | ('B' << 16) | ('P' << 8) | 'S';

	/** Flags for creating a movie file. */
	int createMovieFileDeleteCurFile = 1 << 31;

	/** Flags for flattening a movie into a file. */
	int flattenAddMovieToDataFork = 1;
	int flattenForceMovieResourceBeforeMovieData = 1 << 10;

	/** A sample that is not a key frame. */
	int mediaSampleNotSync = 1;

	/** Asks for the time of the next sample. */
	int nextTimeMediaSample = 1;
}
