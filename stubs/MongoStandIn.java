// MongoDB stand-in: runs de.bwaldvogel:mongo-java-server with its in-memory backend on 127.0.0.1:27017,
// where mongo-java-driver 2.14.3 talks to it as to a MongoDB server. Its data lasts as long as the process.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static void main(String[] args) {
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:27017");
	}
}
