/*
 * Hands out sequence numbers. GetLogNo copies a log number into LOGNO, and GetSeqNoNew delegates
 * to GetSeqNoService. GetSeqNo keeps a zero-padded counter per key value in a table, incrementing
 * it through SQL and committing each time. All three methods are synchronized on the class, so
 * calls within one JVM run one at a time.
 */
package mirevel.atc;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

import mirevel.annotations.Optional;
import mirevel.atc.db.TdLogNoInfo;
import mirevel.context.Context;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

/**
 * 序列
 *
 */
public class TdSequence {
	
	/**
	 * 函数名称：GetLogNo(交易序列号)
	 * 函数类型：游程函数
	 * 功能描述：获取交易临水序列号
	 */	
	@Named("GetLogNo")
	static public synchronized int GetLogNo(TdLogNoInfo info) throws SQLException{
		// LOGNO is set even when the value is null; the return code tells the caller whether a
		// number was obtained.
		String LogNo=info.getLogNo();
		Etf.setChildValue("LOGNO", LogNo);
		if(LogNo!=null) 
			return 0;
		else
			return -1;
	}
	

	/**
	 * 新的序列方法，使用 GetSeqNoService处理。
	 */
    @Named("GetSeqNoNew")
	static public synchronized int GetSeqNoNew(@Named("KeyNam") String keyNam,
											   @Named("KeyVal") String KeyVal,
											   @Named("SeqNam") String SeqNam,
                                               @Named("TblNam") String tblName,
                                               @Named("Len") String len,
                                               @Named("Circle") @Optional String circledString,
                                               @Named("EtfNam") @Optional String colName) throws Exception{

        // Every argument is passed unchanged to the GetSeqNoService instance taken from the
        // Context.
        GetSeqNoService service = Context.getInstance(GetSeqNoService.class);

        return service.getSeqNoNew(keyNam, KeyVal, SeqNam, tblName, len, circledString, colName);
		
	}


	/**
	 * 函数名称：GetSeqNo(获得序列号)
	 * 函数类型：游程函数
	 * 输入参数：键值名,键值,序列名,表名,长度,是否循环
	 * 功能描述：获得序列号的方法
	 */
	@Named("GetSeqNo")
	static public synchronized int GetSeqNo(@Named("KeyNam") String keyNam,
											@Named("KeyVal") String KeyVal,
											@Named("SeqNam") String SeqNam,
											@Named("TblNam") String tblName,
											@Named("Len") String len,
											@Named("Circle") @Optional String circledString,
											@Named("EtfNam") @Optional String colName) throws Exception{

        // The result goes to the Etf field named by EtfNam, or by SeqNam when EtfNam is absent.
        // Circle must be exactly "1" for the counter to wrap.
        if(colName==null) colName=SeqNam;
		String sqlCmd = null;
		boolean circled=false;
        if(StringUtils.equals(circledString, "1")) circled=true;
		int maxLen = Integer.parseInt(len);
		// Limits the length to 9 digits, so every allowed value fits in an int.
		if (maxLen>9) throw new IllegalArgumentException("最大长度上限为["+9+"]");	
		String keyLiteral = escapeLiteral(KeyVal);
		try{
			//锁住相应的ColumnSet
			String sqlLock =  "UPDATE %s SET %s = %s  where %s = '%s'";
			// Sets the key column to itself, which locks the row for the rest of the transaction
			// before it is read.
			sqlLock  = String.format(sqlLock,tblName,keyNam,keyNam,keyNam,keyLiteral);
			int updateCount = DB.execUpdate(sqlLock);
			Log.info("===========>",updateCount);

		  //先读出来
		   sqlCmd = "SELECT %s FROM %s where %s = '%s'";
		   sqlCmd = String.format(sqlCmd,SeqNam,tblName,keyNam,keyLiteral);
			if (Log.isInfoEnabled()) Log.info("查询SQL为[%s]",sqlCmd);

			//先读出原来的值
			List records = DB.execQuery(sqlCmd);
			// When no row exists yet, inserts one with value 1, written as "0001" for length 4,
			// and returns that value.
			if(records.isEmpty()) {
				//第一次时,这里出现插入数据了
				String  initSql = "insert into %s (%s,%s) values ('%s','%s')";
                String initValue=StringUtils.leftPad("1", maxLen, "0");
				initSql = String.format(initSql,tblName,keyNam,SeqNam,keyLiteral,initValue);
				int initCount = DB.execUpdate(initSql);
				Log.info("===================>[%s]",initCount);

				Etf.setChildValue(colName,initValue);
				Log.warn("查询结果为空,返回值[%s]",initValue);
				return 0;
			}
			HashMap record = (HashMap)records.get(0);
			// The column is looked up in the result map under the upper-cased SeqNam.
			int seqNo = Integer.parseInt(String.valueOf(record.get(SeqNam.toUpperCase())));
            int nextSeqNo=seqNo+1;
			// With length 4, 9999 becomes 10000, which has five digits. It wraps to "0001" when
			// circled and throws otherwise.
			if (String.valueOf(nextSeqNo).length()>maxLen) {
				if (circled) nextSeqNo = 1;
				else throw new  RuntimeException(tblName+keyNam+nextSeqNo);
			}

			sqlCmd= "UPDATE %s SET %s = '%s'  where %s = '%s'";
			String value = StringUtils.leftPad(String.valueOf(nextSeqNo), maxLen, "0");
			sqlCmd = String.format(sqlCmd,tblName,SeqNam,value,keyNam,keyLiteral);
			DB.execUpdate(sqlCmd);

			Etf.setChildValue(colName,value);
		}finally{
			// Commits in every case, including after an exception.
			DB.commit();
		}
		return 0;

	}

	private static String escapeLiteral(String value) {
		return value == null ? null : StringUtils.replace(value, "'", "''");
	}

		
}
