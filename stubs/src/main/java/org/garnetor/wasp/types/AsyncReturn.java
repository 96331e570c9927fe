// Stand-in for the runtime's type of the first parameter of an asynchronous service method (its result comes later).
package org.garnetor.wasp.types;

public interface AsyncReturn {
}
