package au.com.dalvetra.wiki.offline;

import au.com.dalvetra.io.FileUtils;
import au.com.dalvetra.io.GZIP;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class comprises a few methods used for data installation, at present it allows post-download installation
 * and data unpacking process
 * 
 */
public class DataUnpack {

	/**
	 * Stages run 0, 1, 2 in order: doc list, index, database.
	 */
	private static final int STAGE_UNPACK_DOCLIST = 0;

	private static final int STAGE_UNPACK_INDEX = STAGE_UNPACK_DOCLIST + 1;
	
	private static final int STAGE_UNPACK_DATABASE = STAGE_UNPACK_INDEX + 1;
	
	private String doclistFile;
	private String indexFile;
	
	// Lengths of files (packed)
	private int[] fileSizes;
	private String[] fileNames;
	private String dataPath;
	
	public DataUnpack(int[] fileSizes, String[] fileNames){
		this.fileSizes=fileSizes;
		this.fileNames=fileNames;
	}
	
	public String getDoclistFile() {
		return doclistFile;
	}

	public void setDoclistFile(String doclistFile) {
		this.doclistFile = doclistFile;
	}

	public String getIndexFile() {
		return indexFile;
	}

	public void setIndexFile(String indexFile) {
		this.indexFile = indexFile;
	}
	
	public void setDataPath(String dataPath){
		this.dataPath=dataPath;
	}
	
	/**
	 * The first three entries are copied to the doc list file, the index file and under dataPath,
	 * and fileSizes[i] drives progress. Both arrays need at least three elements.
	 */
	public void unpackFiles(ZipResourceFile zipFile, FileUtils.Progress progress) throws IOException{
		for(int i=0;i<3;i++){
			
			InputStream fileRaw = zipFile.getInputStream(fileNames[i]);
			
			String fileName=fileNames[i];
			FileUtils.copyFile(fileRaw, new File(i == 0 ? doclistFile : i == 1 ? indexFile : dataPath + File.separator + fileName), progress, fileSizes[i]);
		}
	}
	
	/**
	 * The first mainLength bytes are copied out and gunzipped into the doc list. The index gets
	 * the rest of the file's length. Example: a 1000000-byte file with mainLength 400000 gives a
	 * 600000-byte index.
	 */
	public void decompressMainExtensionFile(String apkAbsoluteFileName, int mainLength,int doclistLength,String dstFileName, FileUtils.Progress progress)
			throws IOException {

		// We need to extract doclist and index from oldMainFile
		if (mainLength > 0 && dstFileName != null) {

			long len = 0;
			File oldMainFile = new File(dstFileName);
			if (oldMainFile.exists()) {
				len = oldMainFile.length();
			}

			// Copies again only when the existing copy's size differs, so a rerun skips finished
			// work.
			if (len != mainLength) {
				FileUtils.copyPiece(apkAbsoluteFileName, dstFileName, -1, mainLength, progress);
				oldMainFile = new File(dstFileName);
			}

			// Decompress document list file
			len = doclistLength;
			if (fileNames[0] != null) {
				File docListFile = new File(getDoclistFile());
				if (!docListFile.exists() || docListFile.length() != len) {
					GZIP.decompressToFile(oldMainFile, docListFile, progress, len);
				}
			}

		}
		
		// With mainLength 0 the index is the whole file.
		long indexLength = new File(apkAbsoluteFileName).length() - mainLength;
		
		File indexFile = new File(getIndexFile());
		if (!indexFile.exists() || indexFile.length() != indexLength) {
			FileUtils.copyPiece(apkAbsoluteFileName, indexFile.getAbsolutePath(), 0, (int)indexLength, progress);
		}

		if (progress != null) {
			progress.moveToNextStage();
		}
	}
	
	public void setIndexFileName(String name){
		// Position 1 holds the index entry name, and position 0 the doc list.
		this.fileNames[1]=name;
	}
	
	public void setDoclistFileName(String name){
		this.fileNames[0]=name;
	}

}
