/*
 * Writes one small file under target/digest-test and builds a digest of that folder into
 * target/digest. Parsing the digest must give a single entry keyed by the path exactly as given,
 * with its "./" prefix, mapped to an uppercase hex MD5.
 */
package updater;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

public class DigestTest 
{
	@Test
	public void makeThenParseGivesRelativePathsAndUppercaseMd5() throws Exception
	{
		File file = new File("./target/digest-test/sub/hello.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello\n".getBytes());
		Digest digest = new Digest(new File("target/digest").getAbsolutePath());
		digest.make(new File("./target/digest-test"));
		
		HashMap<String,String> files = digest.parse();
		assertEquals(1, files.size());
		assertEquals("B1946AC92492D2347C6235B4D2611184", files.get("./target/digest-test/sub/hello.txt"));
	}
}
