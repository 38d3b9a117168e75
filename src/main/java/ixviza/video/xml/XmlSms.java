/*
 * Maps the sms element's number, prefix and price attributes, all kept as strings.
 */
package ixviza.video.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="sms")
public class XmlSms {

	@Attribute
	public String number;
	@Attribute
	public String prefix;
	@Attribute
	public String price;
	
}
