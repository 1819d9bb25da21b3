/*
 * Converts between ints 0 to 255 and signed Java bytes.
 */
package bsocket;

public class myCast {
	static byte intToByte(int i){
		if(i<128) return (byte)i;
		return (byte)(i-256);
	}
	static int byteToInt(byte i){
		if(i>=0) return i;
		else return i+256;
	}	

}
