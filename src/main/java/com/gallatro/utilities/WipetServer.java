package com.gallatro.utilities;

/**
 * Server calls that several screens share, each through Home.mClient; what the server answers is
 * kept in the local database and announced with the broadcasts the screens listen to.
 */
public class WipetServer {
}
