package core.hash;

import app.log.Log;
import core.ResourceManager;

/**
* Hash table with int keys using open addressing (linear probing).
*/
public final class IntHashTable {

    /**
     * Linear probing: Integer.MAX_VALUE marks an empty slot and MAX_VALUE - 1 a removed one, so
     * neither can be stored as a key.
     */
    private int      capacity;
    private int      size;
    private int      resizeThreshold;
    private int[]    keys;
    private Object[] values;


    public IntHashTable( int intialCapacity ) {
        // Always starts at 47 slots, with resizing at 37 entries, whatever capacity is requested.
        this.capacity = nextPrime( 47 );
        resizeThreshold = capacity - 10;

        keys = new int[ capacity ];
        values = new Object[ capacity ];
        ResourceManager.fill( keys, Integer.MAX_VALUE );
    }


    /**
     * Trial division; returns number itself if it is prime, for example nextPrime(94) = 97.
     */
    private int nextPrime( int number ) {
        while( true ) {
            boolean prime = true;

            // check next number for primality
            for( int i = 2; i < number; i++ ) {
                if( number % i == 0 ) {
                    prime = false;
                    break;
                }
            }

            if ( prime ) {
                return number;
            }

            number++;
        }
    }


    private int hashIndex( int key ) {
        // k and -k start probing at the same slot.
        if ( key < 0 ) {
            key = -key;
        }

        return key % capacity;
    }


    public final void put( int key, Object value ) {
        int index = hashIndex( key );
        int[] keyList = keys;
        int removedIndex = -1;
        int searchOffset = 0;

        // use linear probing to find the key or an empty slot, passing over removed slots (the key
        // may sit further along) but remembering the first of them
        while( keyList[ index ] != key &&  keyList[ index ] != Integer.MAX_VALUE && ++searchOffset <= capacity ) {
            if( removedIndex < 0 && keyList[ index ] == Integer.MAX_VALUE - 1 ) {
                removedIndex = index;
            }
            index = ( index + 1 ) % capacity;
        }

        // same key slot, else the first removed slot or the empty one
        if( keyList[ index ] != key ) {
            size++;
            if( removedIndex >= 0 ) {
                index = removedIndex;
            }
        }
        keyList[ index ] = key;
        values[ index ] = value;

        if( size >= resizeThreshold ) {
            int oldCapacity = capacity;
            // 47 slots grow to nextPrime(94) = 97, with a new threshold of 87.
            capacity = nextPrime( capacity << 1 );
            resizeThreshold = capacity - 10;

            // rebuild the table with the new capacity
            Log.info( "HashTableFast resizing: " + oldCapacity + " -> " + capacity );

            int[]    oldKeys = keys;
            keys = new int[ capacity ];
            ResourceManager.fill( keys, Integer.MAX_VALUE );

            Object[] oldValues = values;
            values = new Object[ capacity ];

            size = 0; // recounted by the reinserts below

            // rehash
            for( int i = 0; i < oldCapacity; i++ ) {
                int oldKey;

                // Only live keys are copied, which drops all removed markers. The reinserts stay
                // below the new threshold, so they cannot trigger another resize.
                if( ( oldKey = oldKeys[ i ] ) < Integer.MAX_VALUE - 1 ) {
                    // reinsert alive data
                    put( oldKey, oldValues[ i ] );
                }
            }
        }
    }


    public final Object get( int key ) {
        int index = hashIndex( key );
        int[] keyList = keys;
        int searchOffset = 0;

        // Probing passes over removed slots and stops only at a truly empty one, so keys further
        // along the chain are still found.
        while ( ( keyList[ index ] != key ) && ( keyList[ index ] != Integer.MAX_VALUE ) ) {
            index = ( index + 1 ) % capacity;

            // stop once the whole table has been scanned
            if( ++searchOffset > capacity ) {
                return null;
            }
        }

        // found it or a empty slot
        if ( keyList[ index ] == key ) {
            return values[ index ];
        }

        // not found in table
        return null;
    }


    public final Object remove( int key ) {

        int index = hashIndex( key );
        int[] keyList = keys;
        int searchOffset = 0;

        while ( ( keyList[ index ] != key ) && ( keyList[ index ] != Integer.MAX_VALUE ) ) {
            index = ( index + 1 ) % capacity;

            // stop once the whole table has been scanned
            if( ++searchOffset > capacity ) {
                return null;
            }
        }

        // found it or a empty slot
        if ( keyList[ index ] == key ) {
            
            Object entry = values[ index ];
            
            // delete it
            values[ index ] = null;

            // mark key as deleted
            keyList[ index ] = Integer.MAX_VALUE - 1;
            size--;

            return entry;
        }

        // not found in table
        return null;
    }
}
