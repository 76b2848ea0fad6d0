package gr.quaribex.app.utaxi;

/**
 * Adds no members beyond those of the implemented interface.
 */
class DriverCallback implements h1.c_2.h_2 {
}
