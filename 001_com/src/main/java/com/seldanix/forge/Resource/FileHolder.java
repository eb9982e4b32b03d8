package com.seldanix.forge.Resource;

import java.io.File;

public class FileHolder extends DecoderHolder{
	protected String path;
	protected String fileName = null;

	protected class FileDecodeResult extends DecodeResult{
		FileDecodeResult(boolean doit){
			super(doit);
		}

		public void discard(){
		}
	}

	public FileHolder(AsyncResourceManager m, int pos, int quality, String p, String name, AsyncResourceManager.Listener l){
		super(m, pos, quality, l);
		path = p;
		fileName = name;
	}

	@Override
	protected void disableQuickMode(){
		super.disableQuickMode();
	}

	@Override
	protected void applyResult(DecodeResult result){
	}

	@Override
	protected HolderState createState(){
		return new HolderState();
	}

	@Override
	protected void applyState(HolderState st){
	}

	@Override
	protected DecodeResult createResult(){
		// The flag is true only when a local file is set and exists on disk.
		return new FileDecodeResult(localFile != null && localFile.exists());
	}

	@Override
	protected boolean fetchSource(){
		DownloadResult result = new DownloadResult();
		downloadFile(path, fileName, result);

		// On failure localFile is left as it was.
		if(result.ready){
			localFile = result.file;
			return true;
		}
		return false;
	}

	@Override
	protected boolean needsDownload(){
		String resolvedPath = resolvePath(path);
		// The resolved path is stored back, and calling this again is harmless because a path
		// containing "://" comes back unchanged.
		path = resolvedPath;
		if(path.indexOf("file://") == 0){
			localFile = new File(resolvedPath.substring("file://".length()));
			return false;
		}
		return true;
	}

	protected File localFile = null;

	public String getFilePath(){
		if(localFile == null)
			return "";

		return localFile.getAbsolutePath();
	}

	@Override
	public int getDataSize(){
		return 0;
	}
}
