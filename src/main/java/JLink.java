/*
 * Wraps a raw input file in a fixed binary header and trailer. It writes a signature, a comment
 * padded to 42 characters and a 16-bit length, then passes a variable header, an 8-byte name and
 * the file's bytes through a summing writer that appends a 16-bit checksum. Multi-byte sizes are
 * written low byte first.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class JLink {
	/**
	 * Adds every byte put through it to a running sum, so only bytes written after the outer
	 * 16-bit length field count toward the checksum.
	 */
	private static class TiChecksumWriter {
		FileOutputStream fos;
		int sum = 0;
		public TiChecksumWriter(FileOutputStream fos) {
			this.fos = fos;
		}
		public void put(int i) throws IOException{
			sum +=i;
			fos.write(i);
		}
		public void writeSum() throws IOException {
			System.out.println(Integer.toHexString(sum));
			// Only the low 16 bits are written, low byte first, since write keeps just the low 8
			// bits of its argument; a sum of 0x1234 gives 0x34 then 0x12.
			fos.write(sum & 0xff);
			fos.write(sum >> 8);
		}
	}
	public static void main(String[] args) {
		try{
			if(args.length < 2) {
			System.out.println("Usage: JLink <source> <dest> [<varname(max 8 chrs)>]");
			System.exit(-1);
			}
			File sourceFile = new File(args[0]);
			FileInputStream fis = null;
				try{
				fis = new FileInputStream(args[0]);
				} catch(IOException e) {
					System.out.println("ERROR while opening file input stream to " + args[0] + "\n Are you sure it exists?");
					System.exit(1);
				}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(args[1]);
			} catch (IOException e) {
				System.err.println("ERROR: Could not open output stream to " + args[1] + "\n Are you sure you have writing permission?");
				System.exit(1);
			}
			//write some signature bytes
			fos.write("**TI83F*".getBytes());
			fos.write(0x1a);
			fos.write(0x0a);
			fos.write(0x00);
			fos.write(String.format("%-42s", "Linked by JLink").getBytes());
			// 19 is the count of header bytes put through the writer before the file content; the
			// char cast keeps 16 bits, so a 100-byte source gives 119.
			char dataLength = (char)(sourceFile.length() + 19);
			fos.write(dataLength & 0xff);
			fos.write(dataLength >> 8);
			TiChecksumWriter w = new TiChecksumWriter(fos);
			w.put(0xd); //some signature bytes
			w.put(0x0);
			// This size covers the file content plus the two length bytes written just before it.
			w.put((int)(sourceFile.length()+2) & 0xff); //size of remaining data
			w.put((int)(sourceFile.length()+2) >> 8); //more size
			w.put(0x06); //type of file
			String varname;
			if(args.length < 3) {
				// Without a given name, the destination file name minus its last extension is
				// used, so out/prog.8xp gives PROG.
				String destName = new File(args[1]).getName();
				int dot = destName.lastIndexOf(".");
				varname = (dot < 0 ? destName : destName.substring(0, dot)).toUpperCase();
			} else {
			if(args[2].length() <= 8) {
				varname = args[2].toUpperCase();
			} else {
				varname = args[2].substring(0, 8).toUpperCase();
				System.out.println("WARNING: Truncated varname " + args[2].toUpperCase() + " to " + varname);
			}
			}
			// Unused slots stay zero to pad short names, and longer derived names are silently cut
			// to 8 bytes here.
			byte[] nameBytes = new byte[8];
			byte[] varnameBytes = varname.getBytes();
			for(int i = 0; i < varnameBytes.length && i < 8; i++)
				nameBytes[i] = varnameBytes[i];
			for(int i = 0; i < 8; i++) {
				w.put(nameBytes[i] & 0xff); //var name
			}
			w.put(0x0);
			w.put(0x0);
			w.put((int)(sourceFile.length()+2) & 0xff); //more size bytes
			w.put((int)(sourceFile.length()+2) >> 8);
			w.put((int)sourceFile.length() & 0xff);
			w.put((int)sourceFile.length() >> 8);
				// Each byte read is added to the checksum as it is written.
				for(int i = fis.read(); i != -1; i = fis.read()){ //read and write input file
					w.put(i);
				}
				w.writeSum();
				fos.close();
				fis.close();
				System.out.println("Success!");
		} catch (Exception e) {
			System.err.println("Abnormal error occurred! Mail following lines to maintainer@mail.example");
			e.printStackTrace();
			System.exit(2);
		}
	}
}
