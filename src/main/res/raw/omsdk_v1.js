// Stand-in for the Open Measurement service script: the partner SDK in stubs/ only logs what the
// ad session reports and runs no script.
var omidStandIn = { version: "stand-in" };
