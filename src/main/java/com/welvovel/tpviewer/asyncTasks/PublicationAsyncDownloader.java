/*
 * Downloads a publication's section archives on a background thread and unpacks each one into the
 * publication's directory. If the publication has no download list yet, the task fetches the XML
 * at its single URL parameter, parses it into a list and stores that list on the publication. It
 * then saves the XML as publication.xml and persists the publication to data.d; if a list already
 * exists, the task reuses it. Each section not marked downloaded is streamed to a temp file, its
 * progress is broadcast, and it is extracted under sections/ and persisted again. Failure or
 * cancellation gives null and success gives "OK", which is passed to the DataStore.
 */
package com.welvovel.tpviewer.asyncTasks;

import android.os.AsyncTask;

import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.baseObjects.TabletPlanetDownload;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.xml.PublicationDownloadsFileParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PublicationAsyncDownloader extends AsyncTask<String, Void, String> {
	
	private boolean verbose = false;
	private boolean debugDownload = false;
	/**
	 * Used only when debugDownload is on, to cap how many parsed sections are kept.
	 */
	private int debugMaxDownloads = 5;
	
	ArrayList<TabletPlanetDownload> downloads = null;
	/**
	 * Held weakly so a running task does not keep the publication alive. Each callback checks for
	 * null and gives up if the publication has been collected.
	 */
	private WeakReference<TabletPlanetPublication> parent;
	/**
	 * The downloading and paused state changes when the task is constructed, not when it is
	 * executed.
	 */
	public PublicationAsyncDownloader(TabletPlanetPublication parent) {
		parent.setDownloading(true);
		parent.setPaused(false);
		this.parent = new WeakReference<TabletPlanetPublication>(parent);
	}

	@Override
	protected String doInBackground(String... params) {
		// If the publication was collected before the work starts, nothing is downloaded and the
		// null result reaches onPostExecute.
		TabletPlanetPublication issue = this.parent.get();
		if(issue == null) {
			return null;
		}
		
		String serverURL = issue.getBaseUrl();
		
		// Exactly one parameter, the downloads XML URL, is accepted. The check runs even when an
		// existing list makes the URL unused.
		if(params.length == 0 || params.length > 1) {
			return null;
		}
		
		ByteArrayInputStream stream = null;
		
		try{
			
			// publication.xml, data.d and the sections/ tree all live under this directory.
			String downloadBase = DataStore.shared().getDirForPublication(issue);
			String xmlStr = null;
			if(issue.getDownloads() == null) {

				DefaultHttpClient httpClient = new DefaultHttpClient();
		        HttpGet httpGet = new HttpGet(params[0]);
		        HttpResponse httpResponse = httpClient.execute(httpGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        
		        // The whole body is read into memory as UTF-8 because it is both parsed and
		        // written to disk later.
		        xmlStr = EntityUtils.toString(httpEntity, "UTF-8");
		        
				if(isCancelled() == true) return null;
		
				// Any body containing an error element is treated as a server failure, before
				// parsing starts.
				if(xmlStr.contains("<error>")) {
					return null;
				}
				
				 stream = new ByteArrayInputStream(xmlStr.getBytes());
			}
	        
			try {
		         
		         /* Get a SAXParser from the SAXPArserFactory. */
		         if(issue.getDownloads() == null) {
			         SAXParserFactory spf = SAXParserFactory.newInstance();
			         SAXParser sp = spf.newSAXParser();
		        
			         /* Get the XMLReader of the SAXParser we created. */
			         XMLReader xr = sp.getXMLReader();
			         /* Create a new ContentHandler and apply it to the XML-Reader*/
			         PublicationDownloadsFileParser handler = new PublicationDownloadsFileParser(serverURL);
			         xr.setContentHandler(handler);
			         
			         /* Parse the downloaded xml-data. */
			         InputSource source = new InputSource(stream);
			         
			         // Parsing is synchronous, so the handler's list is complete once this
			         // returns. The handler is built with the publication's base URL.
			         xr.parse(source);
					
					stream.close();
					stream = null;
			             
			         /* Parsing has finished. */
			         downloads = handler.getDownloads();
			         if(downloads == null) {
			        	 return null;
			         }
			         
			         
			         // This keeps only the first debugMaxDownloads entries. For example, with 12
			         // parsed sections, entries 0 to 4 are kept.
			         if(this.debugDownload) {
				         ArrayList<TabletPlanetDownload> newDownloads = new ArrayList<TabletPlanetDownload>();
						
			
						if(downloads.size() > debugMaxDownloads) {
							for(int i = 0; i < debugMaxDownloads; i++) {
								
								newDownloads.add(downloads.get(i));
							}
						}
						
						downloads = newDownloads;
			         }
			         
			         
			         // The list is stored on the publication before any file is written, so a
			         // later run on the same object takes the else branch.
			         issue.setDownloads(downloads);
			        
					if(isCancelled() == true) return null;
					
					// The notification carries the publication id as a string so listeners can
					// tell which issue changed.
					DataStore.shared().postNotification("kIssueDownloadingStatusChange", String.valueOf(issue.getId()));
			         
			         // Passing false overwrites any earlier publication.xml.
			         BufferedWriter buf = new BufferedWriter(new FileWriter(downloadBase + "/publication.xml", false)); 
			         try {
			        	 buf.append(xmlStr);
			         } finally {
			        	 buf.close();
			         }
				
					if(isCancelled() == true) return null;
					
					 // The flag is cleared before persisting, so the saved copy no longer reports
					 // a starting download.
					 issue.setStartingDownload(false);
			         DataStore.shared().writeSecuredPublicationToPath(issue, downloadBase + "/data.d");
			         
					if(isCancelled() == true) return null;
		
		         } else {
		        	 downloads = issue.getDownloads();
		         }
		         
		         // Remove leftover temporary files from earlier downloads.
		         String tmpDir = DataStore.shared().getDownloadsTempDir();
		         // listFiles returns null when the directory is missing. Only plain files are
		         // deleted; subdirectories stay.
		         File[] downloadedFiles = new File(tmpDir).listFiles();
		         if(downloadedFiles != null) {
			         for(int i = 0;i < downloadedFiles.length; i++) {
			        	 if(downloadedFiles[i].isDirectory() == false) {
			        		 downloadedFiles[i].delete();
			        	 }
			         }
		         }
		         
		         
			         for(TabletPlanetDownload download : downloads) {
			        	 
			        	 if(verbose)
			        		 NSLog.log(this, "starting download section:" + download.getId());
			        	 
			        	 // Sections already marked downloaded are skipped. Because data.d is
			        	 // rewritten after each section, a later run resumes from the first
			        	 // unfinished one.
			        	 if(download.isDownloaded()) {
			        		 continue;
			        	 }
					
						String downloadURL = download.getDownloadURL();
				
						String sectionDownloadStorePath = downloadBase + "/sections/" + download.getId();
						
						// Despite its name this is a single temp file, named from the URL's hash
						// code. Any stale copy is removed first.
						File downloadDir = new File(tmpDir, Integer.toString(downloadURL.hashCode()));
						if(downloadDir.exists()) {
							downloadDir.delete();
						}
						
				        URL urlObj = new URL(downloadURL);
						URLConnection urlConn = urlObj.openConnection();
						
						urlConn.connect();
						InputStream inputStream = urlConn.getInputStream();    
						FileOutputStream outStream = new FileOutputStream(downloadDir);
						
						try { 
							
							int imagesBufferSize = 1024*50;
							
							byte[] buffer = new byte[imagesBufferSize];    
		        
			
							int bufferLength = 0;
							int bytesWritten = 0;
							// Progress is reported about every 500 KB. With full 50 KB reads, the
							// counter reaches 512000 after 10 reads, is reported, and resets to 0.
							int aggregateSize = 1024 * 500;
			
							while((bufferLength = inputStream.read(buffer)) != -1) {
			        			
			        			
			        			bytesWritten += bufferLength;
			        			
				    			if(bytesWritten >= aggregateSize) {
				    				issue.addAmountDownloaded(bytesWritten);
				    				bytesWritten = 0;
				    				DataStore.shared().postNotification("kIssueDownloadingStatusChange", String.valueOf(issue.getId()));
				    			}
								// Cancellation is checked after counting but before writing, and
								// the partial temp file is removed. The output stream is closed by
								// the outer finally.
								if(isCancelled() == true) {
									
									 if(downloadDir.exists()) {
										 downloadDir.delete();
									 }
									 
								
									 return null;
								}
								outStream.write(buffer, 0, bufferLength);
			        		}
							
							// This adds the bytes read since the last 500 KB report, so the
							// reported total covers the whole file.
							issue.addAmountDownloaded(bytesWritten);
							DataStore.shared().postNotification("kIssueDownloadingStatusChange", String.valueOf(issue.getId()));
							
							if(isCancelled() == true) return null;
							
							if(verbose)
								NSLog.log(this, "finish download section:" + download.getId());
							if(verbose)
								NSLog.log(this, "starting untar section:" + download.getId());; 
							
							
							TarInputStream tis = new TarInputStream(
								    new BufferedInputStream(new 
								    	  FileInputStream(downloadDir.getAbsolutePath())
								));
								
							// The section's own directory, sections/<id>, must exist before
							// extraction; if creation fails, the run aborts.
							if( makeDir(sectionDownloadStorePath) == false) {
								tis.close();
								return null;
							}
							
							
							TarEntry entry;
							
						    try {
								while((entry = tis.getNextEntry()) != null) {
								    int count;
								    
								    
								    // Entry names resolve against sections/, not sections/<id>. An
								    // entry therefore lands in the section directory only if its
								    // name includes that folder.
								    String filePath =  downloadBase + "/sections/" + entry.getName();
								    
								    // Entries whose names resolve outside sections/, for example
								    // through "..", are silently skipped.
								    if(isInsideDir(downloadBase + "/sections", filePath) == false) {
								    	continue;
								    }
								    
							    	// A name ending in "/" is a directory entry: it is created and
							    	// no data is copied for it.
							    	if(filePath.length() > 1) {
								    	String lastChar = filePath.substring(filePath.length() -1 );
									    if(lastChar.equals("/")) {
									    	if(makeDir(filePath)== false) {
												DataStore.shared().deleteDirectory(new File(sectionDownloadStorePath));
									    		return null;
									    	}
									    	else {
									    		continue;
									    	}
									    }
								    	
								    	// Skip hidden files.
								    	String lastFileName = filePath.substring(filePath.lastIndexOf('/') + 1);
								    	// Names starting with a dot, such as ".hidden", are
								    	// skipped. A bare "." is not, because the length check
								    	// needs at least two characters.
								    	if(lastFileName.length() > 1) {
									    	String firstChar = lastFileName.substring(0, 1);
									    	if(firstChar.equals(".")) {
									    		continue;
									    	}
								    	}
							    	}
							    	
							    	if(verbose)
								    	NSLog.log(this, "--> untar entry:" + filePath);
								    
								    byte[] tarBuffer = new byte[2048];
								    
								    BufferedOutputStream dos = new BufferedOutputStream(new FileOutputStream(filePath));
								   
								    try {
								    	while ((count = tis.read(tarBuffer)) != -1) {
									        
									    	dos.write(tarBuffer, 0, count);
									    	
											// Cancelling mid-extraction closes both streams and
											// deletes the whole section directory, so no
											// half-extracted section remains.
											if(isCancelled() == true) {
												dos.flush();
												dos.close();
												dos = null;
												tis.close();
												tis = null;
												DataStore.shared().deleteDirectory(new File(sectionDownloadStorePath));
												return null;
											}
									    	
								    	}

								    	// Setting this to null stops the finally block from
								    	// flushing and closing the stream a second time.
								    	dos.flush();
								    	dos.close();
								    	dos = null;
			
									
									}
								    catch(Exception e) {
								    	
								    	// The error is swallowed here: the partially written entry
								    	// stays on disk and the task reports failure.
								    	return null;
								    	
								    }
								    finally {
								    	if(dos != null) {
									    	dos.flush();
									    	dos.close();
								    	}
								    }
								    
								    
								    
								}
								
							} catch (Exception e) {
								
								e.printStackTrace();
								return null;
							}	
							finally {
								// tis is already null on the cancel path, where it was closed, so
								// it is not closed twice.
								if(tis != null) {
									tis.close();
									tis = null;
								}
							}
							if(verbose)
								NSLog.log(this, "finish untar section:" + download.getId());; 
							
							
							// The temp archive is removed only after extraction finishes without
							// error.
							downloadDir.delete();
							
							if(verbose)
								NSLog.log(this, "finish cleanup temp for section:" + download.getId());; 
							
							// This flag is set in memory only; it reaches disk when data.d is
							// rewritten below.
							download.setDownloaded(true);
				        
			            }
						
						catch(Exception e) {
							NSLog.log(this, "Exception:" + e.getLocalizedMessage());
							return null;    
						}
						finally {
						
							// This runs on every exit from the section body, including the early
							// returns, so both network and file streams are released.
							outStream.close();
							inputStream.close();
							
						}
				        
						// Cancelling right after a section finishes removes that section's files
						// and returns before data.d records it.
						if(isCancelled() == true) {
							DataStore.shared().deleteDirectory(new File(sectionDownloadStorePath));
							return null;
						}
						
						// Persisting after each section is what makes progress survive an
						// interrupted run.
						DataStore.shared().writeSecuredPublicationToPath(issue, downloadBase + "/data.d");

			         }
			         
	         
			         
				} catch (Exception e) {
		        	 
		        	 return null;
		        }
			
			
			
		} catch(Exception e) {
			
			
			e.printStackTrace();
			return null;
		}
		finally {
			// stream is still open here only when parsing threw before it was closed.
			if(stream != null) {
				
				try {
					stream.close();
					stream = null;
				} catch (Exception e) {
					
					return null;
				}
			}
		}
			
		return "OK";
		
	}
	
	/**
	 * getCanonicalPath resolves ".." and symbolic links. Appending the separator stops a sibling
	 * such as "sections2" from matching "sections".
	 */
	private boolean isInsideDir(String baseDir, String path) throws IOException {
		 String basePath = new File(baseDir).getCanonicalPath();
		 String targetPath = new File(path).getCanonicalPath();
		 return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it.
	 */
	private boolean makeDir(String dir) {
		 boolean isError = false;
		 File f = new File(dir);
		 if(f.exists() == false) {
			 isError = f.mkdirs() == false;
		 }
		 return isError == false;
	}
	
	/**
	 * This runs on the UI thread. AsyncTask calls onCancelled instead of this method after cancel,
	 * so the DataStore is not told about cancelled runs.
	 */
	@Override
	protected void onPostExecute(String result) {
		if(verbose)
			NSLog.log(this, "onPostExecute");
		
		TabletPlanetPublication issue = this.parent.get();
		if(issue != null) {
			DataStore.shared().finishDownloadPublication(result, issue);
		}
	}
	
	@Override
	protected void onCancelled() {
		
		if(verbose)
			NSLog.log(this, "onCancelled");
	}
	public TabletPlanetPublication getPublication() {
		return this.parent.get();
	}
	public void resetPublication() {
		this.parent = null;
	}
	
}
