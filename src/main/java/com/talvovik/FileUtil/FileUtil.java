package com.talvovik.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class FileUtil 
{
	/**
	 * Deletes the file specified in the path
	 * @param fileName file path
	 * @return true or false depending on deletion success
	 */
	public boolean DeleteFile(String fileName)
	{
		File fileObj = new File(fileName);
		 
		return fileObj.delete();
	}
	
	/**
	 * Returns the names of all files below Folder, recursively, with paths relative to Folder,
	 * e.g. "sub/a.txt".
	 */
	public ArrayList<String> ListSubFiles(String Folder)
	{
		File folder = new File(Folder);
		System.out.println("Folder path::" + Folder);
		
		// listFiles returns null when Folder is not a readable directory; the list is then empty.
		File[] listOfFiles = folder.listFiles(); 
		ArrayList<String> fileList = new ArrayList<String>();
		if (listOfFiles == null)
			return fileList;
		
		for (int i = 0; i < listOfFiles.length; i++)
		{
			if (listOfFiles[i].isFile())
			{
				System.out.println("Folder path::" + listOfFiles[i].getName());
				fileList.add(listOfFiles[i].getName());
			}
			else if (listOfFiles[i].isDirectory())
			{
				ArrayList<String> subFileList = ListSubFiles( Folder + "/" + listOfFiles[i].getName());
				
				// Prefix each file of the sub folder with the sub folder name
				for(int iter=0; iter<subFileList.size(); iter++)
				{
					// Adding at fileList.size() appends, so files from a sub folder come after the
					// entries already collected.
					fileList.add(fileList.size(), listOfFiles[i].getName()+"/" + subFileList.get(iter));
				}
			}
		}
		
		return fileList;
	}
}
