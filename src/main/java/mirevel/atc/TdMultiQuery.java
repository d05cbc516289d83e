/*
 * Runs a paged query. A first call executes the SQL, writes the rows (capped at MAXRECORD) as REC
 * elements into an XML file under the resource root, and returns the first page into the Etf tree.
 * It also stores the current and last page numbers in a PUBUSRDAT row that shares the file's key.
 * A follow-up call (TIATYP "P") reads that row, moves the page number according to PAGIDX, and
 * copies the matching REC elements from the file back into Etf. The row count passes from
 * execMultiQuery to queryFirst through the thread-local listLen, so both must run on the same
 * thread.
 */
package mirevel.atc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import mirevel.annotations.Optional;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.util.ResourceLocator;

/**
 * 多页查询原子函数
 *
 */
public class TdMultiQuery {
	//最大读取数据条数
	private final static int MAXRECORD = 1000;
	//每页显示记录默认数
	private final static int RecNumPerPage=19;
	//数据表中记录条数,至多MAXRECORD
	private static final ThreadLocal<Integer> listLen = new ThreadLocal<Integer>();

	/**
	 * 多页查询
	 * @param SqlCmd
	 * @param RecKey
	 * @return
	 * @throws Exception
	 */
	@Named("MultiQuery")
	public static int MultiQuery(@Named("SqlCmd")
	                             String SqlCmd,
	                             @Optional @Named("RecKey")
	                             String RecKey,
	                             @Optional @Named("RecNumPerPage")
	                             String RecNumPerPage) throws Exception {
		if(Log.isInfoEnabled()){
			Log.info("开始执行 MultiQuery 函数");
		}
		//交易类型
		String strTiaTyp = Etf.getChildValue("TIATYP");
		
        // A null TIATYP also goes to queryFirst, because only "P", in any case, selects the
        // follow-up path.
        if(!StringUtils.equalsIgnoreCase(strTiaTyp, "P")){
        	// 当交易类型为非续传时,执行程序
        	return queryFirst(SqlCmd, RecKey, RecNumPerPage); 
        }else{
        	// 若交易类型为续传时,执行程序
        	return queryNext(SqlCmd, RecKey, RecNumPerPage);
        }
	}
	/**
	 * 执行多页查询
	 * @param SqlCmd
	 * @param RecKey
	 * @return
	 * @throws Exception
	 */
	public static int queryFirst(String SqlCmd, String RecKey,
		                         String RecNumPerPage) throws Exception {
		// The page size comes from the optional argument. A missing value or "0" falls back to the
		// class constant of 19, and a non-numeric value throws NumberFormatException. The
		// parameter shadows the constant, hence the qualified name below.
		int iMaxLinePerPage=0;
		if(RecNumPerPage!=null){
			 iMaxLinePerPage =  Integer.valueOf(RecNumPerPage);
		}
		if(iMaxLinePerPage == 0)
			iMaxLinePerPage = TdMultiQuery.RecNumPerPage ;
		
		// The same key names both the XML file and the PUBUSRDAT row, so queryNext finds them
		// again only if it resolves to the same key.
		String strFileKey = getMultiQueryKey(RecKey);
		File file = null;

		try {
			file = getMultFile(strFileKey);
			if(Log.isDebugEnabled()){
				Log.debug(file.getPath());
			}
			//判断目录存在否
			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {
				if (Log.isDebugEnabled()) {
					Log.debug(parentFile.getPath());
				}
				parentFile.mkdirs();
			}
			// createNewFile does nothing if the file already exists; writeQueryFile overwrites its
			// content either way.
			file.createNewFile();
		} catch (Exception e) {
			throw new  Exception(e);
		}
		if(Log.isDebugEnabled()){
			Log.debug("File:" + file);
		}
		
		//过滤后结果
		List list = execMultiQuery(file, SqlCmd, MAXRECORD, iMaxLinePerPage);

		// Returns 2 when the query yields no rows, and nothing is stored in PUBUSRDAT in that
		// case.
		if (list == null || list.size() == 0) {
			return 2;
		} else {
			//插入返回数据到CTL中
			Etf.insert2Etf("REC", list);
			// The returned list holds at most one page, so RECNUM ends up as the number of rows on
			// the first page.
			if(list.size() > iMaxLinePerPage)
			   Etf.setChildValue("RECNUM",String.valueOf(iMaxLinePerPage));
			else
				Etf.setChildValue("RECNUM",String.valueOf(list.size()));
			
			// Passing "0" marks the first call, which makes savePageNo compute the end page from
			// the capped row count that execMultiQuery left in listLen.
			savePageNo("0" , listLen.get() , strFileKey , iMaxLinePerPage);
			return 0;
		}
	}
	
	/**
	 * Uses RecKey when given. Otherwise it joins NODNO and TLRID from Etf, so node "0101" and
	 * teller "T07" give "0101T07". It throws SQLException if either value is empty.
	 */
	public static String getMultiQueryKey(String RecKey) throws SQLException{
		String strFileKey = null;
		if (RecKey != null) {
			strFileKey = RecKey;
		} else {
			String strNodNo = Etf.getChildValue("NODNO");
			String strTlrId = Etf.getChildValue("TLRID");
			if (StringUtils.isEmpty(strTlrId)
					|| StringUtils.isEmpty(strNodNo)) {
				throw new SQLException("交易要素不全:"+"NODNO["+strNodNo+"],"+ "TLRID"+ "["+strTlrId+"]");
			}
			strFileKey = strNodNo + strTlrId;
		}
		
		return strFileKey;
	}
	
	/**
	 * Builds the path <resource root>/dat/MultiQuery<key>.xml.
	 */
	private static File getMultFile(String strRecKey) {
		return new File(getMultFolder() + File.separator + "dat"
				+ File.separator + "MultiQuery" + strRecKey + ".xml");
	}
	
	private static String getMultFolder() {
        return Msg.getInstance(ResourceLocator.class).getRoot();
	}
	
	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal; null stays null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : StringUtils.replace(value, "'", "''");
	}
	
	/**
	 * 把repeat数据保存到 XML文件中,并按每页限定显示的行数 将SQL执行结果反馈给应用
	 * @param file
	 * @param strSql
	 * @param nMaxRec
	 * @param iMaxLinePerPage
	 * @return
	 * @throws Exception
	 */
	public static List execMultiQuery(File file, String strSql, int nMaxRec,int iMaxLinePerPage)
			throws Exception {
		if(Log.isDebugEnabled())
			Log.debug("execMultiQueryExt is start,sql=["+strSql+"]");

		List list = null;

		try {
			list = DB.execQuery(strSql);
			
			// Stores the row count, capped at nMaxRec, before writing the file; queryFirst reads
			// it back on the same thread.
			if( list != null ) 	listLen.set(Math.min(list.size(), nMaxRec)); 

			return writeQueryFile( iMaxLinePerPage ,file,nMaxRec,list);
		} catch (Exception e) {
			throw new Exception(e.fillInStackTrace());
		}
	}
	
	private static List writeQueryFile(int iMaxLinePerPage,File file,int nMaxRec,List list) throws DocumentException, FileNotFoundException, IOException {
		// Each result row becomes a REC element whose children are named after the row's column
		// keys, with each value cast to String as the element text.
		Document doc = DocumentHelper.parseText("<ROOT></ROOT>");
		Element root = doc.getRootElement();
		
		List list1=new ArrayList();
		Map map;
		int recnum=list.size();
		
		//把数据添加到XML文档,并将页数据添加到返回集
		for (int i = 0; i < recnum; i++) {
			Element e = root.addElement("REC");

			map=(Map)list.get(i);

			Set<String> keys = map.keySet();
	        Iterator it = keys.iterator(); 
	        //把数据添加到XML文档
	        while(it.hasNext()){
			    String key = it.next().toString();
				Element element = e.addElement(key);
				element.setText((String)map.get(key));
			}
	        
	        // The cap is tested after the current row has already been added to the document.
	        if (i+1 > nMaxRec) {
				break;
			}
	        // Only the first iMaxLinePerPage rows are returned to the caller; the remaining rows
	        // exist only in the file.
	        if(i<iMaxLinePerPage)
	        	list1.add(map);
		}
		
		// Written in GBK, the same encoding readPageNo sets when it parses the file back.
		XMLWriter writer = new XMLWriter(new FileOutputStream(file), new OutputFormat("", false, "GBK"));
		writer.write(doc);
		writer.close();
		
		if(Log.isDebugEnabled())
			Log.debug("execMultiQuery is end.......");
		
		return list1;
	}
	
	/**
	 * Sets PAGNO to the page number padded to five digits, so "3" becomes "00003". With "0" it
	 * starts at page 1 and computes the page count by rounding nRecCounts/iMaxLinePerPage up: 45
	 * rows at 19 per page give 2 remainder 7, so 3 pages. It then updates an existing row or
	 * inserts a new one. Any other page only updates CURPAG, and nRecCounts is ignored.
	 */
	public static void savePageNo(String strCurPag,int nRecCounts,String strRecKey,int iMaxLinePerPage) throws Exception {
		   Etf.setChildValue("PAGNO",StringUtils.leftPad(strCurPag,5,"0"));
		   String strSql =null;
		   String strKeyLiteral = escapeLiteral(strRecKey);
		if(strCurPag.equals("0")){
			strCurPag="1";
			 Etf.setChildValue("PAGNO",StringUtils.leftPad(strCurPag,5,"0"));
			// This existence check decides between updating and inserting the row.
			strSql   = "SELECT RECKEY FROM PUBUSRDAT WHERE  RECKEY='" + strKeyLiteral + "'";
			List list = DB.execQuery(strSql);
			int nEndPag=nRecCounts/iMaxLinePerPage;
			if(nRecCounts%iMaxLinePerPage!=0) nEndPag=nEndPag+1;
			if(list != null && list.size() > 0){
				strSql="UPDATE PUBUSRDAT SET CURPAG='%s',ENDPAG='%s' WHERE RECKEY='" + strKeyLiteral + "'";
				DB.execUpdate(strSql,new String[]{strCurPag,String.valueOf(nEndPag), strRecKey});
				return ;
			}
			strSql="INSERT INTO PUBUSRDAT(RECKEY,USRDAT,CURPAG,ENDPAG) VALUES ('" +
			strKeyLiteral + "','','"+strCurPag+"','"+String.valueOf(nEndPag)+"')";
		}else{
			strSql="UPDATE PUBUSRDAT SET CURPAG='" + escapeLiteral(strCurPag)
			 + "' WHERE RECKEY='" + strKeyLiteral + "'";
		}
		if(Log.isDebugEnabled()){
		    Log.debug(nRecCounts+"=" + strSql);
		}
		DB.execUpdate(strSql);
	}
	
	/**
	 * 多页查询接下来的记录
	 * @param SqlCmd
	 * @param RecKey
	 * @return
	 * @throws Exception
	 */
	public static int queryNext(String SqlCmd, String RecKey,
        String RecNumPerPage) throws Exception {
		
		if(Log.isInfoEnabled()){
			Log.info("多页查询中的翻页查询");
		}
		int iMaxLinePerPage=0;
		if(RecNumPerPage!=null)
			iMaxLinePerPage =  Integer.valueOf(RecNumPerPage);
		
		if(iMaxLinePerPage == 0 )
			iMaxLinePerPage = TdMultiQuery.RecNumPerPage ;

		String strKey = getMultiQueryKey(RecKey);

		//根据strKey,取当前页码和多页总页码
		List list = DB.execQuery("SELECT CURPAG,ENDPAG FROM PUBUSRDAT WHERE RECKEY='" + escapeLiteral(strKey) + "'");

		// If there is no PUBUSRDAT row for the key, such as when no first call was made, the
		// method returns 2.
		if (list == null || list.size() == 0) {
			return 2;
		} else {

			HashMap values = (HashMap) list.get(0);
			//当前页码
			String strCurPag = (String) values.get("CURPAG");
			//多页总页码
			String strEndPag = (String) values.get("ENDPAG");

			if(Log.isInfoEnabled()){
			    Log.info("CURPAG["+strCurPag+"],ENDPAG["+strEndPag+"]");
			}

			//多页查询转换,返回读取结果
			return queryCmdConvert(RecKey,  Integer.valueOf(strCurPag),Integer.valueOf(strEndPag) ,iMaxLinePerPage);
		}
	}
	
	/**
	 * Dispatches on PAGIDX. 030000 deletes the file; 050000, 060000, 070000 and 080000 call
	 * getFirstPage, getLastPage, getBackPage and getNextPage; 00 reads every record; any other
	 * value returns -1. After those calls the method returns 0 without passing on their results.
	 */
	public static int queryCmdConvert(String RecKey,int nCurPag,int nEndPag,int iMaxLinePerPage) throws Exception {
		String strFileKey = getMultiQueryKey(RecKey);
		File file = getMultFile(strFileKey);
		String strValue = Etf.getChildValue("PAGIDX");
		if (strValue.equals("030000")) {
			return deleteMultFile(file);
		} else if (strValue.equals("050000")) {
			getFirstPage(file, strFileKey,iMaxLinePerPage);
		} else if (strValue.equals("060000")) {
			getLastPage(file, strFileKey, iMaxLinePerPage ,nEndPag);
		} else if (strValue.equals("070000")) {
			getBackPage(file, strFileKey, nCurPag ,iMaxLinePerPage);
		} else if (strValue.equals("080000")) {
	    	getNextPage(file, strFileKey, nCurPag, nEndPag ,iMaxLinePerPage);
		} else if (strValue.equals("00")) {
	    	getAllPage(file);
		} else {
			if(Log.isInfoEnabled())
				 Log.info("页码不正确");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Returns 0 whether or not the file existed or was deleted.
	 */
	private static   int  deleteMultFile(File file) throws Exception{
		if(file.exists())
		   file.delete();
		return 0;
	}
	
	public static int getFirstPage(File file,String strRecKey,int iMaxLinePerPage) throws Exception  {
		savePageNo("1", -1,strRecKey , iMaxLinePerPage);
		return readPageNo( file ,1 ,iMaxLinePerPage);
	}
	
	/**
	 * startLine is 1-based and endLine is exclusive: page 3 at 19 per page starts at 39 and copies
	 * records 39 to 57. A negative page size removes the upper bound. Each copied REC element is
	 * added under the current top Etf element, and RECNUM is set to the number copied.
	 */
	public static int readPageNo(File file, int startLine,int iMaxLinePerPage) throws Exception {

		SAXReader reader = new SAXReader();
		reader.setEncoding("GBK");
		Document doc = reader.read(file);
		Element root = doc.getRootElement();
		try {
			 if(Log.isInfoEnabled()){
			      Log.info("startLine="+startLine);
			 }
			int linenum = 0;
			int line = 1;
			int endLine = iMaxLinePerPage < 0 ? Integer.MAX_VALUE : startLine + iMaxLinePerPage;
			Iterator recIter = root.elementIterator("REC");
			while (recIter.hasNext()) {
				//每条记录元素
				Element element = (Element) recIter.next();
				if ((startLine <= line) && (line < endLine)) {
					Element etf = Etf.peek();
					TdETFAtc.addElement(etf, element.createCopy());
					++linenum;
				}else if (line >= endLine) break;
				++line;
			}
			Etf.setChildValue("RECNUM", String.valueOf(linenum));
			return 0;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	public static int getLastPage(File file,String strRecKey,int iMaxLinePerPage,int nEndPag) throws Exception {
		// For 3 pages of 19, the last page starts at record 39.
		int startLine = (nEndPag - 1) * iMaxLinePerPage + 1;
		savePageNo(String.valueOf(nEndPag), -1,strRecKey , iMaxLinePerPage);
		return readPageNo( file , startLine, iMaxLinePerPage);
	}
	
	public static int getBackPage(File file,String strRecKey,int nCurPag,int iMaxLinePerPage) throws Exception {
		int startLine = 1;
		// Stays on page 1 instead of going below it, and startLine then stays 1.
		if (nCurPag - 1 >= 1) {
			nCurPag = nCurPag - 1;
		}
		if (nCurPag > 1) {
			startLine = (nCurPag - 1) * iMaxLinePerPage + 1;
		}
		savePageNo(String.valueOf(nCurPag), -1,strRecKey , iMaxLinePerPage);
		return readPageNo( file, startLine, iMaxLinePerPage);
	}
	
	public static int getNextPage(File file,String strRecKey,int nCurPag,int nEndPag,int iMaxLinePerPage ) throws Exception {
		int startLine = 1;
		// Stays on the last page when already there, so asking past ENDPAG re-reads that page.
		if (nCurPag + 1 <= nEndPag) {
			nCurPag++;
		}
		startLine = (nCurPag - 1) * iMaxLinePerPage + 1;
		savePageNo(String.valueOf(nCurPag), -1,strRecKey , iMaxLinePerPage);
		return readPageNo( file , startLine ,iMaxLinePerPage);
	}
	
	public static int getAllPage(File file) throws Exception {
			// A startLine of -1 and a page size of -1 put every REC element in range.
			return readPageNo(file, -1,-1);
	}
}
