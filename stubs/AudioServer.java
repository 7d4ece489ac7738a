//
// Stand-in for the camera's audio server: serves one sound file over
// HTTP on the loopback address. FILE holds raw 8 kHz u-law samples
// (sox in.wav -t ul -r 8000 -c 1 FILE). A request to /FORMAT,RATE
// (ulaw, g721, g723.24 or g723.40; 8000 or 4000) is answered with
// "FORMAT,RATE", a NUL, then FILE coded by the project's codec for
// FORMAT; any other path gets 404.
//
//     java -cp target/classes AudioServer PORT FILE
//

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class AudioServer {

    public static void main(String args[]) throws Exception {
        byte samples[] = Files.readAllBytes(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(
            InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

        server.createContext("/", exchange -> {
            byte body[] = encode(samples, exchange.getRequestURI().getPath().substring(1));

            exchange.getRequestBody().readAllBytes();
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("AudioServer on " + server.getAddress());
    }

    //
    // The answer to /name, or null when name is no FORMAT,RATE.
    //

    static byte[] encode(byte samples[], String name) {
        String part[] = name.split(",");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g72x coder;
        int bits, buffer = 0, held = 0;

        if (part.length != 2 || !(part[1].equals("8000") || part[1].equals("4000")))
            return null;
        switch (part[0]) {
        case "ulaw":	coder = new ulaw(); break;
        case "g721":	coder = new g721(); break;
        case "g723.24":	coder = new g723_24(); break;
        case "g723.40":	coder = new g723_40(); break;
        default:	return null;
        }
        out.writeBytes((name + "\0").getBytes());

        // Codes are packed most significant bit first; held counts the bits
        // not yet written.
        bits = coder.bitsPerSample();
        for (int i = 0; i < samples.length; i += 8000 / Integer.parseInt(part[1])) {
            buffer = (buffer << bits) | coder.encoder(samples[i] & 0xFF, 1);
            for (held += bits; held >= 8; held -= 8)
                out.write(buffer >> (held - 8));
            buffer &= (1 << held) - 1;
        }
        if (held > 0)
            out.write(buffer << (8 - held));
        return out.toByteArray();
    }
}
