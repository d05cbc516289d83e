/*
 * Small engine functions: sleeping, reading a node from an XML message into TXNCOD, starting an
 * XML context from a message, and writing the pinyin of a Chinese string into an Etf field.
 */
package mirevel.atc;

import java.io.StringReader;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import mirevel.annotations.Optional;
import mirevel.atc.util.HZ2PYUtil;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;

public class Tdatom {
	
    @Named("Sleep")
    public static int Sleep(@Named("SleepTime") String SleepTime) throws Exception{
        // Defaults to one second. A non-numeric value or an interrupt is logged and returns -1.
        int iSec=1;
        try{
            if(SleepTime!=null){
                iSec = Integer.parseInt(SleepTime);
            }
            Thread.sleep(iSec*1000);
        }
        catch( Exception e){
            Log.error(e,"SleepTime类型错误:[%s]",SleepTime);
            return -1;
        }
        return 0;
    }
	

	@Named("GetXmlNodeValue")
	public static int GetXmlNodeValue(@Named("Type") String Type,
			@Named("TxnCod") String txncodPath, 
			@Named("Source") @Optional String source) throws DocumentException {

		String msg = Msg.get(source);

		// 禁止解析外部实体
		SAXReader reader = new SAXReader();
		// Turns off external general and parameter entities and external DTD loading before the
		// message text is parsed.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		Document doc = reader.read(new StringReader(msg));

		Node node = doc.selectSingleNode(txncodPath);
		// Returns -1 when the XPath matches nothing or the node text is empty, and TXNCOD is left
		// unchanged.
		if (node == null || StringUtils.isEmpty(node.getText())) {
			return -1;
		}
		Etf.setChildValue("TXNCOD", node.getText());
		return 0;
	}
	
	
	@Named("BeginXML")
	public static int BeginXML(@Named("Source") @Optional String source) {

		String msg = Msg.get(source);
		// Starts the Xml context, then pushes the message named by source onto it.
		Xml.begin();
		Xml.push(msg);
		return 0;
	}
	
	/*
	 * 中文转拼音
	 */
	@Named("HZ2PY")
	public static int HZ2PY(@Named("SrcStr") String CnStr,
			@Named("DstNam") String DstNam, 
			@Named("Deli") @Optional String deli) {
		// When no delimiter is given, an empty one is passed to the conversion.
		if (deli == null) {
			deli = "";
		}
		String py = HZ2PYUtil.HZ2PYByPinyin4j(CnStr, deli);
		Etf.setChildValue(DstNam, py);
		return 0;
	}
	

}
