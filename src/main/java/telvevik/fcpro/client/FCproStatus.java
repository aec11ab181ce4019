/*
 * Job statuses, each with a fixed integer code, converted both ways by two static methods. The
 * codes run 0 to 8 in declaration order after ALL, which is 100.
 */
package telvevik.fcpro.client;

public enum FCproStatus {
	ALL,
	INVALID,
	CREATED,
	UPLOADED,
	CONVERTING,
	CONVERTED,
	DOWNLOADED,
	CONVERSION_ERROR,
	EXPIRED,
	CANCELED;  
	
	public static int toIntValue(FCproStatus status) {
		switch (status) {
		case ALL: return 100;
		case INVALID:return 0;
		case CREATED:return 1;
		case UPLOADED:return 2;
		case CONVERTING:return 3;
		case CONVERTED:return 4;
		case DOWNLOADED:return 5;
		case CONVERSION_ERROR:return 6;
		case EXPIRED:return 7;
		case CANCELED:return 8;
		default: throw new RuntimeException("unkown status: " + status);
		}
	}
	
	/**
	 * The inverse of toIntValue, except that 0 and any unknown code, say 42, both come back as
	 * INVALID.
	 */
	public static FCproStatus getStatusFromValue(int val) {
		switch (val) {
		case 100: return ALL;		
		case 1: return CREATED;
		case 2: return UPLOADED;
		case 3: return CONVERTING;
		case 4: return CONVERTED;
		case 5: return DOWNLOADED;
		case 6: return CONVERSION_ERROR;
		case 7: return EXPIRED;
		case 8: return CANCELED;
		default:
			return INVALID;
		}
	}
}
